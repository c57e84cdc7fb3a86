/*
 * Simulates a point rider moving through line segments and boost areas, recording its path as
 * timed samples and queuing time-stamped effects for a GameLevel. The shape builders rotate
 * outlines into Segments in lines, with groupCounter tying each shape's lines together;
 * addBoostZone also adds a surface whose list index its type 9 lines carry. prepareLines must run
 * once shapes exist: it reads the level's tuning, pushes lines outward, bridges corners and calls
 * reset, which restores the start state saved by initRider. advanceTo and advanceSimulation then
 * move time forward in steps of 15 simulation units, each step casting through moveRider, which
 * bounces, slides, applies each line type and recurses on the leftover motion, appending to
 * eventTimes and eventPoints. As display time passes, processEvents hands the due effects to the
 * level and getPositionAt interpolates the recorded path.
 */
package unnamed;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class PhysicsEngine
{
    /**
     * Static, so it needs no engine instance; each call returns a new vector.
     */
    public static Vec2 makePoint(float x, float y)
    {
        return new Vec2(x, y);
    }

    /**
     * Returns (p1 − p3) × (p2 − p3), the z part of the 2D cross product: positive when p1, p2, p3
     * turn counterclockwise, negative when clockwise and zero when collinear. Example: p1 (1,0),
     * p2 (0,1), p3 (0,0) gives 1·1 − 0·0 = 1.
     */
    public float crossProduct(Vec2 p1, Vec2 p2, Vec2 p3)
    {
        return (p1.x - p3.x) * (p2.y - p3.y) - (p2.x - p3.x) * (p1.y - p3.y);
    }

    /**
     * lineId of the type 8 line last mounted, passed to onItemCollected once pendingAnchorTime
     * comes due.
     */
    public int anchorLineId;
    /**
     * Set by prepareLines; while mounted it is added to velocity.y each step and also caps it.
     */
    public float slideSpeed;
    /**
     * Minimum time between two pushes from one boost surface, in simulation units, checked against
     * Triangle.lastTime.
     */
    public int triggerDelay;
    public float fanForce;
    public boolean crawling;
    /**
     * Set when moveRider slides during this step; a step without it ends crawling.
     */
    public boolean hitThisStep;
    /**
     * Whether any contact slid during this step; wasContact holds the previous step's value for
     * the sound choice.
     */
    public boolean contactThisFrame;
    public boolean wasContact;
    /**
     * Decays each step while crawling and is reset to 1 when a crawl begins.
     */
    public float crawlFactor;
    /**
     * Side output of intersectSegments: the fraction along the first segment of the last hit, 0 on
     * a miss.
     */
    public float hitFraction;
    /**
     * Time of the latest recorded sample in simulation units; advanceSimulation treats it as the
     * time already simulated.
     */
    public float currentTime;
    /**
     * Multiplier applied to velocity on each free, unmounted step.
     */
    public float airDragFactor;
    public float lineThickness;
    /**
     * Stops the simulation; set by every crash and also by reaching the goal.
     */
    public boolean crashed;
    public boolean rideEnded;
    public boolean reachedGoal;
    public boolean passedEnd;
    /**
     * Group id given to the next shape's lines; addRectShape, addPolygon and addTriangleShape
     * advance it after each shape.
     */
    public int groupCounter;
    /**
     * True from a type 8 hit until a type 6 or type 3 line drops the rider.
     */
    public boolean mounted;
    public boolean touchingSurface;
    public boolean attached;
    /**
     * Time of the latest mount, or -1 when nothing waits for processEvents.
     */
    public float pendingAnchorTime;
    /**
     * Indices into this list serve as hitLineIndex and excludeIndex; prepareLines only appends, so
     * earlier indices keep their meaning.
     */
    public ArrayList<Segment> lines = new ArrayList<>();
    /**
     * Time of the first line hit; initRider, reset and clearLines set it back to -1.
     */
    public float lastEventTime = -1.0F;
    /**
     * Parallel to eventPoints: one simulation time per recorded sample, appended as time grows;
     * getPositionAt relies on that order.
     */
    public ArrayList<Float> eventTimes = new ArrayList<>();
    public ArrayList<Vec2> eventPoints = new ArrayList<>();
    /**
     * Positions of line contacts, keeping only one entry while consecutive contacts share an
     * integer cell.
     */
    public ArrayList<Vec2> trail = new ArrayList<>();
    /**
     * Boost areas; a surface's index here is the groupId of its four type 9 lines.
     */
    public ArrayList<Triangle> surfaces = new ArrayList<>();
    public Vec2 startPos = new Vec2();
    public Vec2 startVel = new Vec2();
    public Vec2 position = new Vec2();
    public Vec2 velocity = new Vec2();
    public Vec2 gravity = new Vec2();
    /**
     * Largest line coordinates found by prepareLines; maxX bounds a run on the right and maxY
     * serves isOffScreen.
     */
    public float maxY = 0.0F;
    public float maxX = 0.0F;
    /**
     * Time and impact point of a dismount for processEvents to report; the time is -1 when nothing
     * waits.
     */
    public float pendingPointTime = -1.0F;
    public Vec2 pendingPoint = new Vec2();
    /**
     * Groups of type 8 lines already mounted; findNearestLine ignores them afterwards.
     */
    public Set<Integer> triggeredIds = new HashSet<>();
    /**
     * Groups of type 7 lines already launched from; findNearestLine ignores them afterwards.
     */
    public Set<Integer> boostedIds = new HashSet<>();
    /**
     * Type 7 lineIds with their launch time, reported through onItemBroken once due.
     */
    public Map<Integer, Float> freezeTimes = new HashMap<>();
    /**
     * Type 4 lineIds with their bounce time, reported through triggerItem once due.
     */
    public Map<Integer, Float> sealTimes = new HashMap<>();
    /**
     * Sound events for hard contacts and boosts, appended in time order.
     */
    public ArrayDeque<Event> contactEvents = new ArrayDeque<>();
    /**
     * Rolling events; a lineId of -1 stands for no line.
     */
    public ArrayDeque<Event> bounceEvents = new ArrayDeque<>();
    /**
     * Last position and frame-clock time used by the stuck check in moveRider.
     */
    public Vec2 lastStuckPoint = new Vec2(0.0F, 0.0F);
    public long lastStuckCheck = 0L;
    /**
     * Reused by getPositionAt, so each call overwrites the result of the previous one.
     */
    public Vec2 positionResult = new Vec2();
    public GameLevel track = null;
    /**
     * When set, advanceSimulation marks the ride crashed after its first step.
     */
    public boolean stopOnHit = false;
    /**
     * Outputs of findNearestLine: list index of the nearest line (-1 for none), the fraction along
     * the cast and the hit point.
     */
    public int hitLineIndex = -1;
    public float closestFraction = 1.0F;
    public Vec2 hitPoint = new Vec2(0.0F, 0.0F);
    /**
     * Run flags set by beginRun and cleared by endRun.
     */
    public boolean simulating = false;
    public boolean replayMode = false;
    public boolean simulateOnly = false;
    public boolean loopDetected = false;
    /**
     * Filled by recordHitLine during a run and emptied by clearIdHistory.
     */
    public HashSet<Integer> finalizedIds = new HashSet<>();
    public HashSet<Integer> lineTypes = new HashSet<>();
    public HashSet<Integer> lineIds = new HashSet<>();
    public ArrayList<Integer> lineIdHistory = new ArrayList<>();
    /**
     * Index into expectedIds, advanced before each read in passesTrigger; clearIdHistory sets it
     * to -1 so the first read is index 0.
     */
    public int replayIndex = 0;
    /**
     * Group ids met after expectedIds ran out, kept for the repeat check.
     */
    public ArrayList<Integer> recentIds = new ArrayList<>();
    /**
     * Every groupId passed to passesTrigger during a run, in order.
     */
    public ArrayList<Integer> replayLog = new ArrayList<>();
    /**
     * Group ids a replay expects, in the order passesTrigger should meet them.
     */
    public ArrayList<Integer> expectedIds = new ArrayList<>();

    /**
     * simulating turns on hit recording and the bounds check; replayMode lets inactive type 9
     * lines block; simulateOnly lets passesTrigger pass ids beyond expectedIds.
     */
    public void beginRun(boolean simulateOnly, boolean replayMode)
    {
        this.simulateOnly = simulateOnly;
        simulating = true;
        this.replayMode = replayMode;
    }

    public void endRun()
    {
        simulating = false;
        replayMode = false;
        simulateOnly = false;
    }

    /**
     * Returns a copy of the control point of the first type 3 line in list order, or (0,0) when
     * there is none.
     */
    public Vec2 findGoalPoint()
    {
        Vec2 goal = null;

        for (int i = 0; i < lines.size(); i++)
        {
            if (lines.get(i).type == 3)
            {
                goal = lines.get(i).control;
                break;
            }
        }

        if (goal != null)
            return new Vec2(goal);
        return new Vec2(0.0F, 0.0F);
    }

    /**
     * Last recorded time converted to display units; 0 when nothing is recorded, though after
     * reset the start sample is always there.
     */
    public float getFinalTime(GameLevel track)
    {
        float result;

        if (eventTimes.size() > 0)
            result = eventTimes.get(eventTimes.size() - 1) / track.getTuning().timeScale;
        else
            result = 0.0F;
        return result;
    }

    /**
     * True only after the ride crashed or reached the goal and processEvents has passed its last
     * sample.
     */
    public boolean finished()
    {
        return crashed && passedEnd;
    }

    public boolean isRideEnded()
    {
        return rideEnded;
    }

    public boolean hasReachedGoal()
    {
        return reachedGoal;
    }

    public boolean isAttached()
    {
        return attached;
    }

    public float getCurrentTime()
    {
        return currentTime;
    }

    public void processEvents(GameLevel track, float time)
    {
        // Stored because triggerSurface and the sound checks in moveRider read this.track rather
        // than a parameter.
        this.track = track;

        // Converts display time into simulation units, the scale of eventTimes and of every queued
        // time; each block below fires only what is strictly older.
        time *= track.getTuning().timeScale;

        //anchor
        if (pendingAnchorTime > 0.0F)
        {
            // A positive pendingAnchorTime comes from a type 8 mount in moveRider; once due, the
            // level is told once and the value returns to -1 so it never fires twice.
            if (pendingAnchorTime < time)
            {
                track.onItemCollected(anchorLineId);
                pendingAnchorTime = -1.0F;
                attached = true;
            }
        }

        //point
        if (pendingPointTime > 0.0F)
        {
            // Set when a mounted rider leaves through a type 6 or type 3 line; the stored impact
            // point goes to the level and attached is cleared.
            if (pendingPointTime < time)
            {
                track.addPop(pendingPoint.x, pendingPoint.y);
                pendingPointTime = -1.0F;
                attached = false;
            }
        }

        //freeze
        if (freezeTimes.size() > 0)
        {
            // Due keys are gathered first and removed afterwards, because removing from
            // freezeTimes while iterating its entry set would throw
            // ConcurrentModificationException.
            ArrayList<Integer> toRemove = new ArrayList<>();

            for (Map.Entry<Integer, Float> entry : freezeTimes.entrySet())
            {
                if (entry.getValue() < time)
                {
                    toRemove.add(entry.getKey());
                }
            }

            for (int key : toRemove)
            {
                track.onItemBroken(key);
                freezeTimes.remove(key);
            }
        }

        //seal
        if (sealTimes.size() > 0)
        {
            // Same two-pass removal as above, for the type 4 lines stamped in moveRider.
            ArrayList<Integer> toRemove = new ArrayList<>();

            for (Map.Entry<Integer, Float> entry : sealTimes.entrySet())
            {
                if (entry.getValue() < time)
                {
                    toRemove.add(entry.getKey());
                }
            }

            for (int key : toRemove)
            {
                track.triggerItem(key);
                sealTimes.remove(key);
            }
        }

        //sound
        if (contactEvents.size() > 0)
        {
            // moveRider appends events as its time grows, so the queue is in time order and the
            // loop stops at the first event not yet due; each due event plays once and is removed.
            while (contactEvents.size() > 0)
            {
                Event ev = contactEvents.peek();

                if (ev.time < time)
                {
                    track.playItemSound(ev.lineId);
                    contactEvents.poll();
                }
                else
                {
                    break;
                }
            }
        }

        //event: only the latest due event is reported, the last one stays queued
        if (bounceEvents.size() > 0)
        {
            // -2 means nothing due was seen, and a -1 event sets the result only when nothing else
            // has. Example: due events 5 then -1 and nothing else queued: 5 is polled, -1 stays
            // because it is last, and updateRollSound(5) is called; the kept event is read again
            // next call.
            int lineId = -2;

            while (bounceEvents.size() > 0)
            {
                Event ev = bounceEvents.peek();

                if (ev.time < time)
                {
                    int id = ev.lineId;

                    if (lineId == -2)
                    {
                        lineId = id;
                    }

                    if (id >= 0)
                    {
                        lineId = id;
                    }

                    if (bounceEvents.size() > 1)
                    {
                        bounceEvents.poll();
                    }
                    else
                    {
                        break;
                    }
                }
                else
                {
                    break;
                }
            }

            if (lineId != -2)
            {
                track.updateRollSound(lineId);
            }
        }

        //crash
        if (crashed)
        {
            // passedEnd, which finished() reads, is set once display time passes the last recorded
            // sample; at least two samples are needed.
            if (eventTimes.size() > 1)
            {
                if (time > eventTimes.get(eventTimes.size() - 1))
                {
                    passedEnd = true;
                }
            }
        }
    }

    /**
     * Before any line is hit lastEventTime is -1, so this returns -1 divided by timeScale.
     */
    public float getLastEventSeconds(GameLevel track)
    {
        return lastEventTime / track.getTuning().timeScale;
    }

    /**
     * Both coordinates stay -10000 when the time lies before the first sample or nothing is
     * recorded.
     */
    public Vec2 getPositionAt(GameLevel track, float time)
    {
        positionResult.x = -10000.0F;
        positionResult.y = -10000.0F;
        float milliseconds = time * track.getTuning().timeScale;

        int indexFound = -1;
        // Searches from the end for the last sample not later than the time; with equal times it
        // picks the later one, so the next sample is strictly later and the division below cannot
        // divide by zero while times are in order.
        for (int i = eventTimes.size() - 1; i >= 0; i--)
        {
            if (eventTimes.get(i) <= milliseconds)
            {
                indexFound = i;
                break;
            }
        }

        if (indexFound != -1)
        {
            float startX = eventPoints.get(indexFound).x;
            float startY = eventPoints.get(indexFound).y;
            float endX, endY, fraction;

            // Between two samples the position is linear in time. Example: samples at 0 (0,0) and
            // 15 (30,0), read at 6 simulation units, give fraction 0.4 and x = 12.
            if (indexFound < eventPoints.size() - 1)
            {
                endX = eventPoints.get(indexFound + 1).x;
                endY = eventPoints.get(indexFound + 1).y;

                float startTime = eventTimes.get(indexFound);
                float endTime = eventTimes.get(indexFound + 1);

                if (startTime <= milliseconds && milliseconds <= endTime)
                {
                    fraction = (milliseconds - startTime) / (endTime - startTime);
                }
                else
                {
                    // Reached only if eventTimes is out of order; the position then jumps to the
                    // next sample.
                    EngineCore.logError("Physics", "time error");
                    fraction = 1;
                }
            }
            else
            {
                // After the last sample the rider holds its final recorded position.
                endX = startX;
                endY = startY;
                fraction = 1;
            }

            if (fraction < 0 || fraction > 1)
            {
                EngineCore.logError("Physics", "time error");
            }

            //result
            positionResult.x = startX + fraction * (endX - startX);
            positionResult.y = startY + fraction * (endY - startY);
        }

        return positionResult;
    }

    /**
     * Tests segment P1P2 against P3P4. On a crossing it writes the point into result, stores the
     * fraction along P1P2 in hitFraction and returns 1; otherwise hitFraction is 0 and it returns
     * 0. Parallel segments, overlapping collinear ones included, never count as a hit.
     */
    public int intersectSegments(float p1x, float p1y, float p2x, float p2y, float p3x, float p3y, float p4x, float p4y, Vec2 result)
    {
        hitFraction = 0;

        float p = (p2x - p1x);
        float q = (p2y - p1y);
        float r = (p4x - p3x);
        float s = (p4y - p3y);

        // denom is the cross product of both directions; t/denom is the fraction along P3P4 and
        // u/denom the fraction along P1P2. The sign checks below keep both between 0 and 1 for
        // either sign of denom without dividing.
        float denom = (p * s - r * q);

        if (denom == 0)
        {
            return 0;
        }
        boolean denomPositive = (denom > 0);
        float splitX = (p1x - p3x);
        float splitY = (p1y - p3y);

        float t = (p * splitY - q * splitX);
        if ((t < 0) == denomPositive)
        {
            return 0;
        }
        float u = (r * splitY - s * splitX);
        if ((u < 0) == denomPositive)
        {
            return 0;
        }
        if ((t > denom) == denomPositive || (u > denom) == denomPositive)
        {
            return 0;
        }

        // Example: P1 (0,0), P2 (10,0), P3 (4,-1), P4 (4,1) give denom 20, t 10 and u 8, so
        // hitFraction 0.4 and result (4,0).
        float interpolant = (u / denom);
        result.x = p1x + p * interpolant;
        result.y = p1y + q * interpolant;
        hitFraction = interpolant;
        return 1;
    }

    /**
     * True for a horizontal line: endpoint heights differ by less than 0.001 and the stored normal
     * has almost no x part. Both must hold, so a horizontal line given a slanted normal through
     * addLineWithNormal is not flat.
     */
    public boolean isFlatLine(Segment line)
    {
        return (-0.001F < line.start.y - line.end.y && line.start.y - line.end.y < 0.001F) && (-0.001F < line.normal.x && line.normal.x < 0.001F);
    }

    /**
     * True when the rider is more than x units above the highest line point found by prepareLines.
     */
    public boolean isOffScreen(float x)
    {
        return maxY + x < position.y;
    }

    /**
     * Each surface's four corners are split into triangles (p1,p3,p4) and (p1,p2,p3); the first
     * one containing the rider sets touchingSurface and ends the search. The active flag is not
     * consulted here.
     */
    public boolean checkSurfaceContact()
    {
        touchingSurface = false;

        for (int i = 0; i < surfaces.size(); i++)
        {
            Triangle t = surfaces.get(i);

            if (isTriangleOverlap(position, t.p1, t.p3, t.p4) || isTriangleOverlap(position, t.p1, t.p2, t.p3))
            {
                touchingSurface = true;
                return true;
            }
        }

        return false;
    }

    public boolean isTouchingSurface()
    {
        return touchingSurface;
    }

    /**
     * Point a lies in triangle b, c, d, edges included, when the three signed areas never
     * disagree: all ≥ 0 or all ≤ 0. Example: a (1,1), b (0,0), c (4,0), d (0,4) give 4, 8 and 4,
     * so a is inside. If b, c and d are one point, every a counts as inside.
     */
    public boolean isTriangleOverlap(Vec2 a, Vec2 b, Vec2 c, Vec2 d)
    {
        float cp1 = crossProduct(a, b, c);
        float cp2 = crossProduct(a, c, d);
        float cp3 = crossProduct(a, d, b);

        return !(cp1 < 0 || cp2 < 0 || cp3 < 0) || !(cp1 > 0 || cp2 > 0 || cp3 > 0);
    }

    /**
     * Rewinds the rider to the start state saved by initRider without touching lines, surface
     * geometry or the id history. recordPosition(0) then makes the first sample, so currentTime
     * ends at 0 and advanceSimulation counts from there.
     */
    public void reset(GameLevel track)
    {
        eventTimes.clear();
        eventPoints.clear();
        currentTime = -1;
        trail.clear();
        contactEvents.clear();
        bounceEvents.clear();
        crashed = false;
        reachedGoal = false;
        rideEnded = false;
        passedEnd = false;
        mounted = false;
        attached = false;
        pendingAnchorTime = -1;
        pendingPointTime = -1;
        crawling = false;
        lastEventTime = -1;
        wasContact = false;
        contactThisFrame = false;
        position.x = startPos.x;
        position.y = startPos.y;
        velocity.x = startVel.x;
        velocity.y = startVel.y;
        lastStuckCheck = 0;
        lastStuckPoint.x = -1.0F;
        lastStuckPoint.y = -1.0F;
        recordPosition(0F, position);
        triggeredIds.clear();
        boostedIds.clear();
        freezeTimes.clear();
        sealTimes.clear();
        // Shapes added after a reset take group ids counting up from -1.
        groupCounter = -1;

        // Clearing lastTime and active lets every boost surface fire again from time 0.
        for (Triangle s : surfaces)
        {
            s.lastTime = 0;
            s.active = false;
        }
    }

    /**
     * Rotates point in place about (cx, cy), counterclockwise for positive angles with y up.
     * Example: (1,0) turned 90 degrees about the origin becomes about (0,1).
     */
    public void rotatePoint(float cx, float cy, float angleDegrees, Vec2 point)
    {
        // Degrees to radians.
        double radians = angleDegrees * 0.017453292F;
        float sin = (float) Math.sin(radians);
        float cos = (float) Math.cos(radians);
        float dx = point.x - cx;
        float dy = point.y - cy;
        point.x = dx * cos - dy * sin + cx;
        point.y = dx * sin + dy * cos + cy;
    }

    /**
     * Moves the rider straight toward point, stopping one unit short of the first line in the way
     * on the side it came from; the hit comes from findNearestLine's hitPoint. excludeIndex is a
     * list index, so the caller can ignore the line it stands on.
     */
    public void placeRiderAt(Vec2 point, int excludeIndex)
    {
        findNearestLine(point, excludeIndex, -1);

        if (hitLineIndex != -1)
        {
            Vec2 dir = new Vec2(position.x - point.x, position.y - point.y);
            dir.normalize();
            position.x = hitPoint.x + dir.x;
            position.y = hitPoint.y + dir.y;
        }
        else
        {
            position.x = point.x;
            position.y = point.y;
        }
    }

    /**
     * Builds a five-corner outline from fractions of the box and hands it to addPolygon, with the
     * box centre as every line's control point.
     */
    public void addPointerShape(float rectX, float rectY, float rectW, float rectH, int type, float angleDegrees, float cx, float cy, int shapeId, boolean isTrack)
    {
        ArrayList<Vec2> pts = new ArrayList<>();
        pts.add(new Vec2(rectX + rectW, rectY + rectH * 0.3F));
        pts.add(new Vec2(rectX, rectY + rectH * 0.3F));
        pts.add(new Vec2(rectX, rectY + rectH * 0.5F));
        pts.add(new Vec2(rectX + rectW * 0.5F, rectY + rectH * 0.9F));
        pts.add(new Vec2(rectX + rectW, rectY + rectH * 0.5F));
        addPolygon(pts, rectX + rectW / 2, rectY + rectH / 2, type, angleDegrees, cx, cy, shapeId, isTrack);
    }

    public void clearRideEnded()
    {
        rideEnded = false;
    }

    /**
     * Builds four edges around the rotated rectangle; the top edge keeps type and the others use
     * leftType, rightType and bottomType. Type 3 insets by a quarter of lineThickness and moves the control point to
     * 40%/19% of the box. Types 4 and 5 turn the sides and bottom into edges (type 2). Type 8
     * insets by lineThickness, then widens the top outward. Example for type 8: a 100×50 box at
     * 0,0 with thickness 4 gets corners (4,4), (0,50), (100,50) and (96,4) before rotation.
     */
    public void addRectShape(float rectX, float rectY, float rectW, float rectH, int type, float angleDegrees, float cx, float cy, int shapeId, boolean isTrack)
    {
        float midX = rectX + rectW / 2;
        float midY = rectY + rectH / 2;
        float offset = 0;
        // Side and bottom types start equal to the top type and differ only for types 4 and 5.
        int leftType = type;
        int rightType = leftType;
        int bottomType = leftType;
        if (type == 3)
        {
            float thickness = lineThickness / 4F;
            offset = -thickness;
            midX = rectX + rectW * 0.4F;
            midY = rectY + rectH * 0.19F;
        }
        else if (type == 4 || type == 5)
        {
            leftType = 2;
            rightType = 2;
            bottomType = 2;
        }
        else if (type == 8)
        {
            offset = -lineThickness;
        }
        Vec2 bottomLeft = new Vec2(rectX - offset, rectY - offset);
        Vec2 topLeft = new Vec2(rectX - offset, rectY + rectH + offset);
        Vec2 topRight = new Vec2(rectX + rectW + offset, rectY + rectH + offset);
        Vec2 bottomRight = new Vec2(rectX + rectW + offset, rectY - offset);

        if (type == 8)
        {
            topLeft.x -= lineThickness;
            topLeft.y += lineThickness;
            topRight.x += lineThickness;
            topRight.y += lineThickness;
        }

        rotatePoint(cx, cy, angleDegrees, bottomLeft);
        rotatePoint(cx, cy, angleDegrees, topLeft);
        rotatePoint(cx, cy, angleDegrees, topRight);
        rotatePoint(cx, cy, angleDegrees, bottomRight);

        // All edges of this shape share the current groupCounter value, which lets
        // findNearestLine's used-group sets ignore the whole shape at once; the counter advances
        // at the end.
        int groupId = groupCounter;

        if (type == 7)
        {
            // This segment never enters lines; it only yields the right edge's normal, which all
            // four edges and both crossing lines share, so a type 7 launch goes the same way
            // whichever of them is hit.
            Segment seg = new Segment(topRight.x, topRight.y, bottomRight.x, bottomRight.y, 0, groupId, shapeId, 0, 0, isTrack);
            addLineWithNormal(bottomLeft.x, bottomLeft.y, topLeft.x, topLeft.y, leftType, groupId, shapeId, midX, midY, seg.normal.x, seg.normal.y, isTrack);
            addLineWithNormal(topLeft.x, topLeft.y, topRight.x, topRight.y, type, groupId, shapeId, midX, midY, seg.normal.x, seg.normal.y, isTrack);
            addLineWithNormal(topRight.x, topRight.y, bottomRight.x, bottomRight.y, rightType, groupId, shapeId, midX, midY, seg.normal.x, seg.normal.y, isTrack);
            addLineWithNormal(bottomRight.x, bottomRight.y, bottomLeft.x, bottomLeft.y, bottomType, groupId, shapeId, midX, midY, seg.normal.x, seg.normal.y, isTrack);
            // Two type 10 crossing lines through the centre, reaching 0.75 lineThickness beyond
            // the box. prepareLines leaves them out of joints and then turns them into type
            // 7.
            float normalThickness = lineThickness * 0.75F;
            Vec2 bottomLeft2 = new Vec2(rectX - normalThickness, rectY - normalThickness);
            Vec2 topLeft2 = new Vec2(bottomLeft2.x, rectY + rectH + normalThickness);
            Vec2 topRight2 = new Vec2(rectX + rectW + normalThickness, topLeft2.y);
            Vec2 bottomRight2 = new Vec2(topRight2.x, bottomLeft2.y);
            rotatePoint(cx, cy, angleDegrees, bottomLeft2);
            rotatePoint(cx, cy, angleDegrees, topLeft2);
            rotatePoint(cx, cy, angleDegrees, topRight2);
            rotatePoint(cx, cy, angleDegrees, bottomRight2);
            // Midpoints of the widened box's left and right sides give one crossing line; top and
            // bottom midpoints give the other.
            float leftMidX = (bottomLeft2.x + topLeft2.x) / 2;
            float leftMidY = (bottomLeft2.y + topLeft2.y) / 2;
            float rightMidX = (topRight2.x + bottomRight2.x) / 2;
            float rightMidY = (topRight2.y + bottomRight2.y) / 2;
            addLineWithNormal(leftMidX, leftMidY, rightMidX, rightMidY, 10, groupId, shapeId, midX, midY, seg.normal.x, seg.normal.y, isTrack);
            float topMidX = (topLeft2.x + topRight2.x) / 2;
            float topMidY = (topLeft2.y + topRight2.y) / 2;
            float bottomMidX = (bottomLeft2.x + bottomRight2.x) / 2;
            float bottomMidY = (bottomLeft2.y + bottomRight2.y) / 2;
            addLineWithNormal(topMidX, topMidY, bottomMidX, bottomMidY, 10, groupId, shapeId, midX, midY, seg.normal.x, seg.normal.y, isTrack);
        }
        else
        {
            addLine(bottomLeft.x, bottomLeft.y, topLeft.x, topLeft.y, leftType, groupId, shapeId, midX, midY, isTrack);
            addLine(topLeft.x, topLeft.y, topRight.x, topRight.y, type, groupId, shapeId, midX, midY, isTrack);
            addLine(topRight.x, topRight.y, bottomRight.x, bottomRight.y, rightType, groupId, shapeId, midX, midY, isTrack);
            addLine(bottomRight.x, bottomRight.y, bottomLeft.x, bottomLeft.y, bottomType, groupId, shapeId, midX, midY, isTrack);
        }

        groupCounter++;
    }

    public void setStopOnHit(boolean value)
    {
        stopOnHit = value;
    }

    /**
     * Nine-corner outline from box fractions, closed into a loop by addPolygon.
     */
    public void addBumpShape(float rectX, float rectY, float rectW, float rectH, int type, float angleDegrees, float cx, float cy, int shapeId, boolean isTrack)
    {
        ArrayList<Vec2> pts = new ArrayList<>();
        pts.add(new Vec2(rectX + rectW * 0.25F, rectY));
        pts.add(new Vec2(rectX, rectY + rectH * 0.7F));
        pts.add(new Vec2(rectX + rectW * 0.1F, rectY + rectH * 0.77F));
        pts.add(new Vec2(rectX + rectW * 0.4F, rectY + rectH * 0.83F));
        pts.add(new Vec2(rectX + rectW * 0.6F, rectY + rectH * 0.82F));
        pts.add(new Vec2(rectX + rectW * 0.9F, rectY + rectH * 0.77F));
        pts.add(new Vec2(rectX + rectW * 0.97F, rectY + rectH * 0.59F));
        pts.add(new Vec2(rectX + rectW * 0.37F, rectY + rectH * 0.57F));
        pts.add(new Vec2(rectX + rectW * 0.61F, rectY));
        addPolygon(pts, rectX + rectW / 2, rectY + rectH / 2, type, angleDegrees, cx, cy, shapeId, isTrack);
    }

    /**
     * Matches by surfaceId, the shapeId given to addBoostZone, not by list index, and updates
     * every surface that has it.
     */
    public void setSurfaceActive(int surfaceId, boolean active)
    {
        for (int i = 0; i < surfaces.size(); i++)
        {
            Triangle t = surfaces.get(i);

            if (t.surfaceId == surfaceId)
            {
                t.active = active;
            }
        }
    }

    /**
     * Like addLine, but replaces the computed normal with (nx, ny) as given; it is not normalized
     * here, and prepareLines later normalizes every line of the prepared kind. Returns the stored
     * Segment so callers can adjust it.
     */
    public Segment addLineWithNormal(float p1x, float p1y, float p2x, float p2y, int type, int groupId, int lineId, float cx, float cy, float nx, float ny, boolean isTrack)
    {
        Segment line = new Segment(p1x, p1y, p2x, p2y, type, groupId, lineId, cx, cy, isTrack);
        line.normal.x = nx;
        line.normal.y = ny;
        lines.add(line);
        return line;
    }

    public void setThickness(float value)
    {
        lineThickness = value;
    }

    /**
     * The normal comes from Segment.updateNormal: start→end turned a quarter counterclockwise.
     * Example: (0,0)→(10,0) faces (0,1), so a shape's winding order decides which side its lines
     * face.
     */
    public Segment addLine(float p1x, float p1y, float p2x, float p2y, int type, int groupId, int lineId, float cx, float cy, boolean isTrack)
    {
        Segment line = new Segment(p1x, p1y, p2x, p2y, type, groupId, lineId, cx, cy, isTrack);
        lines.add(line);
        return line;
    }

    /**
     * Power is clamped to 0..100 and read as a percent. The rider starts behind (x, y), offset
     * along the rotated up direction by maxPull × power / 100, and moves toward that point.
     * Example: power 50, maxPull 20, angle 0 and launchSpeed 100 place it at y − 10 with
     * velocity (0, 75). Power 0 gives no offset and zero velocity. The result is also stored as
     * the state reset returns to.
     */
    public void initRider(float x, float y, float angleDegrees, float power, float maxPull, float launchSpeed)
    {
        float powerPercent = EngineCore.clampFloat(0.0F, power, 100.0F);
        Vec2 offset = new Vec2(0.0F, maxPull * (powerPercent / 100.0F));
        rotatePoint(0.0F, 0.0F, angleDegrees, offset);
        position.x = x - offset.x;
        position.y = y - offset.y;
        offset.normalize();
        offset.x = offset.x * powerPercent * launchSpeed / 1000.0F;
        offset.y = offset.y * powerPercent * launchSpeed / 1000.0F;
        float scale = 15.0F;
        offset.x *= scale;
        offset.y *= scale;
        velocity.x = offset.x;
        velocity.y = offset.y;
        startPos.x = position.x;
        startPos.y = position.y;
        startVel.x = velocity.x;
        startVel.y = velocity.y;
        // Cleared so that the next first line hit sets lastEventTime again.
        lastEventTime = -1;
    }

    /**
     * Same as addLine with the control point at (0,0).
     */
    public Segment addSimpleLine(float x1, float y1, float x2, float y2, int type, int groupId, int lineId, boolean isTrack)
    {
        return addLine(x1, y1, x2, y2, type, groupId, lineId, 0.0F, 0.0F, isTrack);
    }

    /**
     * Rotates the caller's points in place, then links them in order and closes the loop, so n
     * points give n lines: five points give edges 0-1, 1-2, 2-3, 3-4 and 4-0. All lines share one
     * group id and (cx, cy) as control point.
     */
    public void addPolygon(ArrayList<Vec2> points, float cx, float cy, int type, float angleDegrees, float rotX, float rotY, int shapeId, boolean isTrack)
    {
        for (int i = 0; i < points.size(); i++)
        {
            rotatePoint(rotX, rotY, angleDegrees, points.get(i));
        }

        int groupId = groupCounter;

        for (int i = 0, next; i < points.size(); i = next)
        {
            next = i + 1;
            int j = next < points.size() ? next : 0;
            Vec2 p1 = points.get(i);
            Vec2 p2 = points.get(j);
            addLine(p1.x, p1.y, p2.x, p2.y, type, groupId, shapeId, cx, cy, isTrack);
        }

        groupCounter++;
    }

    /**
     * Returns a new list, so changing it leaves the recorded history alone.
     */
    public ArrayList<Integer> getLineIdHistory()
    {
        return new ArrayList<>(lineIdHistory);
    }

    // Adds a rectangular surface bounded by type 9 lines that pushes the rider along its normal
    public void addBoostZone(float x, float y, float cx, float cy, float length, float height, float angleDegrees, int shapeId, boolean isTrack)
    {
        // The strip is 2·height/7 thick, centred on y, and starts 0.75 lineThickness past x; its
        // corners are then rotated about (cx, cy).
        float edgeOffset = height / 7.0F;
        float startX = x + lineThickness * 0.75F;
        Vec2 corner1 = new Vec2(startX, y + edgeOffset);
        Vec2 corner2 = new Vec2(startX + length, y + edgeOffset);
        Vec2 corner3 = new Vec2(startX + length, y - edgeOffset);
        Vec2 corner4 = new Vec2(startX, y - edgeOffset);
        rotatePoint(cx, cy, angleDegrees, corner1);
        rotatePoint(cx, cy, angleDegrees, corner2);
        rotatePoint(cx, cy, angleDegrees, corner3);
        rotatePoint(cx, cy, angleDegrees, corner4);
        // Only this segment's normal is used. Before rotation corner2→corner3 points straight
        // down, so the normal is (1,0): the push runs along the strip's length toward its far end,
        // turned with the strip.
        Segment edge = new Segment(corner2.x, corner2.y, corner3.x, corner3.y, 0, 0, shapeId, 0.0F, 0.0F, isTrack);
        surfaces.add(new Triangle(new Vec2(startX, y), corner1, corner2, corner3, corner4, edge.normal, shapeId, isTrack));
        // The four type 9 lines carry this list index as groupId; findNearestLine and applyBoost
        // use it to get back to the surface, so surfaces must stay in step with those lines.
        int surfaceIndex = surfaces.size() - 1;
        addLineWithNormal(corner1.x, corner1.y, corner2.x, corner2.y, 9, surfaceIndex, shapeId, startX, y, edge.normal.x, edge.normal.y, isTrack);
        addLineWithNormal(corner2.x, corner2.y, corner3.x, corner3.y, 9, surfaceIndex, shapeId, startX, y, edge.normal.x, edge.normal.y, isTrack);
        addLineWithNormal(corner3.x, corner3.y, corner4.x, corner4.y, 9, surfaceIndex, shapeId, startX, y, edge.normal.x, edge.normal.y, isTrack);
        addLineWithNormal(corner4.x, corner4.y, corner1.x, corner1.y, 9, surfaceIndex, shapeId, startX, y, edge.normal.x, edge.normal.y, isTrack);
    }

    /**
     * Never below 0, even when lineIds is empty.
     */
    public int lastLineIdIndex()
    {
        return EngineCore.maxInt(0, lineIds.size() - 1);
    }

    /**
     * With no corner flag or both set, the outline is a triangle peaking at the top middle;
     * rightCorner alone keeps the top-right corner as a fourth point, and leftCorner alone keeps
     * the top-left one.
     */
    public void addTriangleShape(float rectX, float rectY, float rectW, float rectH, int type, float angleDegrees, float cx, float cy, int shapeId, boolean rightCorner, boolean leftCorner, boolean isTrack)
    {
        float midX = rectX + rectW / 2;
        float midY = rectY + rectH / 2;
        Vec2 bottomLeft = new Vec2(rectX, rectY);
        Vec2 topMid = new Vec2(midX, rectY + rectH);
        Vec2 topLeft = new Vec2(bottomLeft.x, rectY + rectH);
        Vec2 topRight = new Vec2(rectX + rectW, topLeft.y);
        Vec2 bottomRight = new Vec2(topRight.x, bottomLeft.y);
        rotatePoint(cx, cy, angleDegrees, bottomLeft);
        rotatePoint(cx, cy, angleDegrees, topMid);
        rotatePoint(cx, cy, angleDegrees, topLeft);
        rotatePoint(cx, cy, angleDegrees, topRight);
        rotatePoint(cx, cy, angleDegrees, bottomRight);

        int groupId = groupCounter;

        if (rightCorner && !leftCorner)
        {
            addLine(bottomLeft.x, bottomLeft.y, topMid.x, topMid.y, type, groupId, shapeId, midX, midY, isTrack);
            addLine(topMid.x, topMid.y, topRight.x, topRight.y, type, groupId, shapeId, midX, midY, isTrack);
            addLine(topRight.x, topRight.y, bottomRight.x, bottomRight.y, type, groupId, shapeId, midX, midY, isTrack);
            addLine(bottomRight.x, bottomRight.y, bottomLeft.x, bottomLeft.y, type, groupId, shapeId, midX, midY, isTrack);
        }
        else if (!rightCorner && leftCorner)
        {
            addLine(bottomLeft.x, bottomLeft.y, topLeft.x, topLeft.y, type, groupId, shapeId, midX, midY, isTrack);
            addLine(topLeft.x, topLeft.y, topMid.x, topMid.y, type, groupId, shapeId, midX, midY, isTrack);
            addLine(topMid.x, topMid.y, bottomRight.x, bottomRight.y, type, groupId, shapeId, midX, midY, isTrack);
            addLine(bottomRight.x, bottomRight.y, bottomLeft.x, bottomLeft.y, type, groupId, shapeId, midX, midY, isTrack);
        }
        else
        {
            addLine(bottomLeft.x, bottomLeft.y, topMid.x, topMid.y, type, groupId, shapeId, midX, midY, isTrack);
            addLine(topMid.x, topMid.y, bottomRight.x, bottomRight.y, type, groupId, shapeId, midX, midY, isTrack);
            addLine(bottomRight.x, bottomRight.y, bottomLeft.x, bottomLeft.y, type, groupId, shapeId, midX, midY, isTrack);
        }

        groupCounter++;
    }

    public boolean isLoopDetected()
    {
        return loopDetected;
    }

    /**
     * Five-corner outline from box fractions, closed into a loop by addPolygon.
     */
    public void addPentagonShape(float rectX, float rectY, float rectW, float rectH, int type, float angleDegrees, float cx, float cy, int shapeId, boolean isTrack)
    {
        ArrayList<Vec2> pts = new ArrayList<>();
        pts.add(new Vec2(rectX + rectW * 0.9F, rectY));
        pts.add(new Vec2(rectX + rectW * 0.1F, rectY));
        pts.add(new Vec2(rectX, rectY + rectH * 0.6F));
        pts.add(new Vec2(rectX + rectW * 0.45F, rectY + rectH));
        pts.add(new Vec2(rectX + rectW, rectY + rectH * 0.62F));
        addPolygon(pts, rectX + rectW / 2, rectY + rectH / 2, type, angleDegrees, cx, cy, shapeId, isTrack);
    }

    public int lastLineTypeIndex()
    {
        return EngineCore.maxInt(0, lineTypes.size() - 1);
    }

    /**
     * Nine-corner outline from box fractions, closed into a loop by addPolygon.
     */
    public void addBoltShape(float rectX, float rectY, float rectW, float rectH, int type, float angleDegrees, float cx, float cy, int shapeId, boolean isTrack)
    {
        ArrayList<Vec2> pts = new ArrayList<>();
        pts.add(new Vec2(rectX + rectW * 0.12F, rectY + rectH * 0.95F));
        pts.add(new Vec2(rectX + rectW * 0.2F, rectY + rectH));
        pts.add(new Vec2(rectX + rectW * 0.55F, rectY + rectH * 0.55F));
        pts.add(new Vec2(rectX + rectW * 0.65F, rectY + rectH * 0.6F));
        pts.add(new Vec2(rectX + rectW * 0.9F, rectY + rectH * 0.27F));
        pts.add(new Vec2(rectX + rectW * 0.7F, rectY));
        pts.add(new Vec2(rectX + rectW * 0.45F, rectY + rectH * 0.23F));
        pts.add(new Vec2(rectX + rectW * 0.42F, rectY + rectH * 0.45F));
        pts.add(new Vec2(rectX + rectW * 0.12F, rectY + rectH * 0.8F));
        addPolygon(pts, rectX + rectW / 2, rectY + rectH / 2, type, angleDegrees, cx, cy, shapeId, isTrack);
    }

    public ArrayList<Integer> getRecentIds()
    {
        return new ArrayList<>(recentIds);
    }

    /**
     * Records only during a run started by beginRun. lineIdHistory keeps every hit's groupId in
     * order, while lineTypes and lineIds keep distinct values only; static lines also add their
     * lineId to finalizedIds.
     */
    public void recordHitLine(Segment line)
    {
        if (!simulating)
        {
            return;
        }

        if (line.isStatic)
        {
            finalizedIds.add(line.lineId);
        }

        lineIdHistory.add(line.groupId);
        lineTypes.add(line.type);
        lineIds.add(line.groupId);
    }

    /**
     * Copies the list, so the caller may reuse it; null just clears. passesTrigger compares
     * against these ids in order.
     */
    public void setExpectedIds(ArrayList<Integer> ids)
    {
        expectedIds.clear();
        if (ids != null)
        {
            expectedIds.addAll(ids);
        }
    }

    /**
     * Copies the point, because callers pass the live position vector, and moves currentTime to
     * this sample.
     */
    public void recordPosition(float time, Vec2 point)
    {
        eventTimes.add(time);
        eventPoints.add(new Vec2(point));
        currentTime = time;
    }

    public int countFinalizedLines()
    {
        return finalizedIds.size();
    }

    /**
     * Thirteen-corner outline rotated about its own centre, unlike the other shapes, which take a
     * separate rotation point.
     */
    public void addMushroomShape(float rectX, float rectY, float rectW, float rectH, int type, float angleDegrees, int shapeId, boolean isTrack)
    {
        float midX = rectX + rectW / 2;
        float midY = rectY + rectH / 2;
        ArrayList<Vec2> pts = new ArrayList<>();
        pts.add(new Vec2(rectX + rectW * 0.49F, rectY));
        pts.add(new Vec2(rectX + rectW * 0.49F, rectY + rectH * 0.65F));
        pts.add(new Vec2(rectX + rectW * 0.2F, rectY + rectH * 0.65F));
        pts.add(new Vec2(rectX + rectW * 0.05F, rectY + rectH * 0.7F));
        pts.add(new Vec2(rectX + rectW * 0.03F, rectY + rectH * 0.73F));
        pts.add(new Vec2(rectX + rectW * 0.2F, rectY + rectH * 0.9F));
        pts.add(new Vec2(midX, rectY + rectH));
        pts.add(new Vec2(rectX + rectW * 0.8F, rectY + rectH * 0.9F));
        pts.add(new Vec2(rectX + rectW * 0.97F, rectY + rectH * 0.73F));
        pts.add(new Vec2(rectX + rectW * 0.95F, rectY + rectH * 0.7F));
        pts.add(new Vec2(rectX + rectW * 0.8F, rectY + rectH * 0.65F));
        pts.add(new Vec2(rectX + rectW * 0.51F, rectY + rectH * 0.65F));
        pts.add(new Vec2(rectX + rectW * 0.51F, rectY));
        addPolygon(pts, midX, midY, type, angleDegrees, midX, midY, shapeId, isTrack);
    }

    /**
     * Takes display time, scales it by timeScale and simulates up to it, returning
     * advanceSimulation's result.
     */
    public boolean advanceTo(GameLevel track, float t)
    {
        this.track = track;
        return advanceSimulation(t * track.getTuning().timeScale, track);
    }

    /**
     * groupId is the index into surfaces. An inactive surface pushes only when triggerSurface lets
     * it, and each surface waits triggerDelay after its last push. The push is strongest at origin
     * and falls with squared distance relative to the squared p1–p2 length, never below 10%.
     */
    public void applyBoost(int groupId, float time)
    {
        Triangle t = surfaces.get(groupId);

        if (!t.active && !triggerSurface(groupId, time))
        {
            return;
        }

        if (t.lastTime + triggerDelay > time)
        {
            return;
        }

        t.lastTime = time;
        // The sound queue gets the surfaceId here, not a lineId.
        contactEvents.add(new Event(time, t.surfaceId));
        // Example: fanForce 10 gives 10·256/1000·15 = 38.4 at full strength and 3.84 at the 10%
        // floor, added along the surface normal.
        float percent = 1.0F - t.origin.distanceSquared(position) / t.p1.distanceSquared(t.p2);
        percent = EngineCore.clampFloat(0.1F, percent, 1.0F);
        float force = fanForce * 256.0F * percent / 1000.0F * 15.0F;

        velocity.x += t.normal.x * force;
        velocity.y += t.normal.y * force;
    }

    /**
     * Prepares either the static lines (staticLines true) or the others, so the two sets can be
     * prepared apart. It reads tuning, pushes lines outward, adds bridge lines and ends with
     * reset; the bounds are cleared only on the non-static pass.
     */
    public void prepareLines(GameLevel track, boolean staticLines)
    {
        if (!staticLines)
        {
            maxY = 0.0F;
            maxX = 0.0F;
        }

        gravity.x = 0;
        // Per-step gravity. Example: gravity 10 gives −10·256/1000·15 = −38.4 added to velocity.y
        // each free step.
        gravity.y = -track.getTuning().gravity * 256.0F / 1000.0F * 15.0F;
        airDragFactor = track.getTuning().airResistance;
        // Example: airResistance 100 gives 1 − 100/100/1000·15 = 0.985, the factor applied to
        // velocity each free step.
        airDragFactor = 1 - airDragFactor / 100F / 1000F * 15F;
        triggerDelay = (int) track.getTuning().triggerDelay;
        fanForce = track.getTuning().fanForce;

        // Groups endpoints by truncated integer position and lineId, so only endpoints of lines
        // sharing a lineId can be bridged. Each IntPoint holds the line's list index in x and 0
        // for start or 1 for end in y.
        HashMap<Long, ArrayList<IntPoint>> pointToEntries = new HashMap<Long, ArrayList<IntPoint>>();
        // Distance each collidable line is pushed along its normal.
        float expand = track.getBallRadius() * 0.8F;

        for (int i = 0; i < lines.size(); i++)
        {
            Segment s = lines.get(i);

            // Types 9 and 10 are neither moved nor bridged.
            if (s.isStatic != staticLines || !isCollidable(s.type))
            {
                continue;
            }

            //start
            long hash = packKey((int) s.start.x, (int) s.start.y, s.lineId);

            // Keys are built from the endpoints before the push below.
            if (!pointToEntries.containsKey(hash))
            {
                pointToEntries.put(hash, new ArrayList<IntPoint>());
            }

            pointToEntries.get(hash).add(new IntPoint(i, 0));

            //end
            hash = packKey((int) s.end.x, (int) s.end.y, s.lineId);

            if (!pointToEntries.containsKey(hash))
            {
                pointToEntries.put(hash, new ArrayList<IntPoint>());
            }

            pointToEntries.get(hash).add(new IntPoint(i, 1));

            Vec2 direction = new Vec2(s.end.x - s.start.x, s.end.y - s.start.y);
            direction.normalize();
            // direction is zeroed, so both endpoints move only along the normal and the line keeps
            // its length.
            direction.x = 0;
            direction.y = 0;
            // The push uses the geometric normal from updateNormal, then the stored normal is put
            // back, so a normal set by addLineWithNormal survives. Example: (0,0)→(10,0) with ball
            // radius 10 moves to (0,8)→(10,8).
            Vec2 originalNormal = new Vec2(s.normal);
            s.updateNormal();
            s.start.x += s.normal.x * expand - direction.x * expand;
            s.start.y += s.normal.y * expand - direction.y * expand;
            s.end.x += s.normal.x * expand + direction.x * expand;
            s.end.y += s.normal.y * expand + direction.y * expand;
            s.updateMidpoint();
            s.normal = originalNormal;
        }

        //join lines that share an end point
        Vec2 point1 = new Vec2();
        Vec2 point2 = new Vec2();

        for (Map.Entry<Long, ArrayList<IntPoint>> entry : pointToEntries.entrySet())
        {
            ArrayList<IntPoint> connected = entry.getValue();

            // Only points shared by exactly two endpoints are bridged; three or more stay open,
            // and a single endpoint makes the loops below do nothing.
            if (connected.size() > 2)
            {
                continue;
            }

            for (int i = 0; i < connected.size() - 1; i++)
            {
                Segment seg1 = lines.get(connected.get(i).x);

                if (connected.get(i).y == 0)
                {
                    point1.x = seg1.start.x;
                    point1.y = seg1.start.y;
                }
                else
                {
                    point1.x = seg1.end.x;
                    point1.y = seg1.end.y;
                }

                for (int j = i + 1; j < connected.size(); j++)
                {
                    Segment seg2 = lines.get(connected.get(j).x);

                    if (connected.get(j).y == 0)
                    {
                        point2.x = seg2.start.x;
                        point2.y = seg2.start.y;
                    }
                    else
                    {
                        point2.x = seg2.end.x;
                        point2.y = seg2.end.y;
                    }

                    // Endpoints still together after the push, or lines that cross, need no
                    // bridge; otherwise the push opened a gap at the corner.
                    if (point1.nearlyEquals(point2) || segmentsIntersect(seg1, seg2, new Vec2()))
                    {
                        continue;
                    }

                    int outputType = seg1.type;

                    // A type 2 second line makes the bridge type 2; otherwise it takes the first
                    // line's type.
                    if (seg2.type == 2)
                    {
                        outputType = 2;
                    }

                    float combinedNormalX = (seg1.normal.x + seg2.normal.x) / 2.0F;
                    float combinedNormalY = (seg1.normal.y + seg2.normal.y) / 2.0F;

                    // Opposite normals average to zero and get no bridge.
                    if (combinedNormalX != 0.0F || combinedNormalY != 0.0F)
                    {
                        // Angle between the two normals in whole degrees, truncated.
                        int angleDegrees = (int) (Math.acos(seg1.normal.dot(seg2.normal)) * 57.295799255371094);

                        // At 85 degrees or more the gap gets two pieces meeting at a point pushed
                        // out 0.2 cells along the averaged normal. Example: normals (0,1) and
                        // (1,0) are 90 degrees apart and average (0.5,0.5); the first piece's
                        // normal becomes (0.5,1.5)/2, normalized to about (0.32,0.95).
                        if (!seg1.normal.nearlyEquals(seg2.normal) && angleDegrees >= 85)
                        {
                            float midX = (point1.x + point2.x) / 2;
                            float midY = (point1.y + point2.y) / 2;

                            float offsetAmount = track.getCellSize() * 0.2F;
                            float joinX = midX + offsetAmount * combinedNormalX;
                            float joinY = midY + offsetAmount * combinedNormalY;

                            float dx = combinedNormalX;
                            float dy = combinedNormalY;

                            Segment newLine1 = addLineWithNormal(point1.x, point1.y, joinX, joinY, seg1.type, seg1.groupId, seg1.lineId, seg1.control.x, seg1.control.y, seg1.normal.x, seg1.normal.y, seg1.isStatic);
                            newLine1.normal.x += dx;
                            newLine1.normal.y += dy;
                            newLine1.normal.x /= 2;
                            newLine1.normal.y /= 2;
                            newLine1.normal.normalize();
                            Segment newLine2 = addLineWithNormal(point2.x, point2.y, joinX, joinY, seg2.type, seg2.groupId, seg2.lineId, seg2.control.x, seg2.control.y, seg2.normal.x, seg2.normal.y, seg2.isStatic);
                            newLine2.normal.x += dx;
                            newLine2.normal.y += dy;
                            newLine2.normal.x /= 2;
                            newLine2.normal.y /= 2;
                            newLine2.normal.normalize();
                        }
                        else
                        {
                            // Shallower corners get one straight bridge with the normalized
                            // average normal.
                            Segment newLine = addLineWithNormal(point1.x, point1.y, point2.x, point2.y, outputType, seg1.groupId, seg1.lineId, seg1.control.x, seg1.control.y, combinedNormalX, combinedNormalY, seg1.isStatic);
                            newLine.normal.normalize();
                        }
                    }
                }
            }
        }

        // Final pass over every line of this kind, bridges included: type 10 lines become type 7
        // only now, after being kept out of the bridges, every normal becomes unit length and the
        // bounds grow to cover the lines.
        for (Segment line : lines)
        {
            if (line.isStatic != staticLines)
            {
                continue;
            }

            if (line.type == 10)
            {
                line.type = 7;
            }

            line.normal.normalize();
            maxX = EngineCore.maxFloat(maxX, EngineCore.maxFloat(line.end.x, line.start.x));
            maxY = EngineCore.maxFloat(maxY, EngineCore.maxFloat(line.end.y, line.start.y));
        }

        // Example: cell size 32 and climbSpeed 100 give 32·100/1000·15 = 48.
        slideSpeed = track.getCellSize() * track.getTuning().climbSpeed / 1000.0F * 15.0F;

        // Ends in reset, so the rider stands at its start and the recorded path holds only the
        // start sample.
        reset(track);
    }

    /**
     * t is in simulation units. Returns false if the ride already crashed or t lies before
     * currentTime, since time never runs back; otherwise it steps until t is reached and returns
     * true. Steps are 15 units long, so the last one can overshoot t.
     */
    public boolean advanceSimulation(float t, GameLevel track)
    {
        if (crashed)
        {
            return false;
        }

        // Local copy advanced by each step's return value; recordPosition keeps the field in step.
        float currentTime = this.currentTime;

        if (t < currentTime)
        {
            return false;
        }

        while (currentTime < t)
        {
            // Boost surfaces act before the velocity update of the same step.
            applySurfaceEffects(currentTime);

            if (!mounted)
            {
                // Free flight adds gravity first and then applies the drag factor.
                velocity.x += gravity.x;
                velocity.y += gravity.y;
                velocity.x *= airDragFactor;
                velocity.y *= airDragFactor;
            }
            else
            {
                // Mounted: velocity.y rises by slideSpeed and is capped at slideSpeed, and x is
                // damped to 60%. Example with slideSpeed 48: −100 becomes −52 and 20 becomes 48.
                velocity.y += slideSpeed;

                if (velocity.y > slideSpeed)
                {
                    velocity.y = slideSpeed;
                }

                velocity.x *= 0.6F;
            }

            if (crawling)
            {
                // Example: crawlDecay 10 multiplies crawlFactor by 0.9 each step while crawling.
                crawlFactor *= 1.0F - track.getTuning().crawlDecay / 100.0F;
            }

            hitThisStep = false;
            // wasContact saves last step's contact flag for moveRider's sound choice before the
            // flag is cleared.
            wasContact = contactThisFrame;
            contactThisFrame = false;
            // The target is one step of velocity away from the current position.
            currentTime = simulateStep(velocity.x + position.x, position.y + velocity.y, currentTime, 15.0F, track);

            if (stopOnHit)
            {
                // With stopOnHit set, the run ends after one step whether or not a line was hit.
                crashed = true;
                break;
            }

            if (simulating)
            {
                // During a run, x below 0, y below 0 or x past maxX crashes at once and returns
                // true, skipping the crawl update below.
                if (position.x < 0 || position.y < 0.0 || position.x > maxX)
                {
                    if (position.y < 0.0)
                    {
                        EngineCore.logInfo("Physics", "Error: point under the ground");
                    }

                    crashed = true;
                    return true;
                }
            }

            // A step without flat-line sliding ends the crawl timer, so the next flat contact
            // starts again from crawlFactor 1.
            if (!hitThisStep)
            {
                crawling = false;
            }

            if (crashed)
            {
                break;
            }
        }

        return true;
    }

    /**
     * Moves the rider for one step of 15 units with no excluded line, from recursion depth 0, and
     * returns the new time.
     */
    public float simulateStep(float targetX, float targetY, float time, float dt, GameLevel track)
    {
        return moveRider(targetX, targetY, time, dt, track, -1, 0);
    }

    /**
     * Moves the rider toward the target over remainingTime. On a hit it reacts to the line and
     * recurses with the leftover motion, so one step can meet several lines; without a hit it
     * moves the whole way. Every path records at least one sample and returns the new time.
     */
    public float moveRider(float targetX, float targetY, float time, float remainingTime, GameLevel track, int excludeIndex, int depth)
    {
        Vec2 destination = new Vec2(targetX, targetY);
        findNearestLine(destination, excludeIndex, -1);
        int hitIndex = hitLineIndex;

        if (hitIndex != -1)
        {
            Vec2 impactPoint = hitPoint;
            // Time is split by how far along the cast the hit lies. Example: remainingTime 15 and
            // closestFraction 0.4 give 6 units to the line and 9 left.
            float travelTime = closestFraction * remainingTime;
            float restTime = remainingTime - travelTime;
            time += travelTime;
            Segment s = lines.get(hitIndex);
            int lineType = s.type;
            recordHitLine(s);
            Vec2 direction = new Vec2(velocity);
            direction.normalize();
            // The rider sits one unit back from the impact along its velocity, so the next cast
            // does not start on the line; a zero velocity normalizes to zero and leaves it on the
            // impact point.
            position.x = impactPoint.x - direction.x;
            position.y = impactPoint.y - direction.y;

            if (lastEventTime < 0)
            {
                // Only the first hit after initRider, reset or clearLines sets this.
                lastEventTime = time;
            }

            recordPosition(time, position);
            float currentSpeed = velocity.length();
            float frictionScale;
            boolean sliding;

            // Types 9 and 8 skip bounce and slide and go straight to their cases below.
            if (lineType != 9 && lineType != 8)
            {
                boolean pointChanged;

                // The trail grows only when the integer cell changes.
                if (trail.size() > 0 && trail.get(trail.size() - 1).sameCell(position))
                {
                    pointChanged = false;
                }
                else
                {
                    pointChanged = true;
                }

                if (pointChanged == true)
                {
                    trail.add(new Vec2(position));
                }

                float verticalComponent = 0.0F;
                boolean verticalChanged, contactChanged = false;

                // remove this step's gravity from a falling rider before the bounce
                if (velocity.y < 0.0F)
                {
                    // Example with gravity.y −38.4: velocity.y −50 becomes −11.6 with −38.4 held
                    // in verticalComponent, and a floor bounce then sends y up at 11.6.
                    float fallSpeed = velocity.y;
                    velocity.y = EngineCore.minFloat(0.0F, fallSpeed - gravity.y);
                    verticalComponent = fallSpeed - velocity.y;
                    contactChanged = true;
                }

                // Mirrors velocity across the line's unit normal.
                velocity.reflect(s.normal);

                if (contactChanged)
                {
                    if (velocity.y > 0.0F)
                    {
                        verticalChanged = true;
                    }
                    else
                    {
                        // The bounce did not send the rider up, so the held-back gravity is added
                        // again.
                        velocity.y += verticalComponent;
                        verticalChanged = false;
                    }
                }
                else
                {
                    verticalChanged = false;
                }

                // An upward-facing line that leaves the rider not moving up also counts, so
                // resting contact is handled like a landing.
                if (verticalChanged == false && mounted == false && s.normal.y > 0.0F && velocity.y <= 0.0F)
                {
                    verticalChanged = true;
                }

                sliding = mounted;

                //snap
                if (sliding || verticalChanged == true)
                {
                    // A mounted rider keeps no downward speed.
                    if (sliding && velocity.y < 0.0F)
                    {
                        velocity.y = 0.0F;
                    }

                    destination.x = position.x + velocity.x;
                    destination.y = position.y + velocity.y;
                    // snapPoint is the next position dropped perpendicular onto the line's
                    // extension.
                    Vec2 snapPoint = computeIntersection(s, destination);

                    if (!sliding)
                    {
                        // A rider slower than mountSpeed slides instead of bouncing.
                        if (currentSpeed < track.getTuning().mountSpeed)
                        {
                            sliding = true;
                        }

                        //angle
                        if (!sliding && (lineType != 5 || velocity.y < 0.0F))
                        {
                            // Otherwise it slides when the angle between its velocity and the way
                            // to the snap point is under mountAngle; a type 5 line allows this
                            // only for a rider moving down.
                            Vec2 intoSurface = new Vec2(velocity.x, velocity.y);
                            Vec2 toSide = new Vec2(snapPoint.x - position.x, snapPoint.y - position.y);
                            intoSurface.normalize();
                            toSide.normalize();

                            if (Math.acos(intoSurface.dot(toSide)) * 57.295799255371094 < track.getTuning().mountAngle)
                            {
                                sliding = true;
                            }
                        }
                    }

                    if (sliding)
                    {
                        frictionScale = track.getTuning().mountedFrictionScale / 100.0F;
                        contactThisFrame = true;

                        // On a flat line velocity becomes the short step onto the line and the
                        // crawl check runs: as crawlFactor decays, the rider crashes once
                        // crawlFactor × speed drops under 10 outside any boost surface. Example:
                        // speed 20 crashes once crawlFactor falls below 0.5.
                        if (isFlatLine(s))
                        {
                            // A mounted rider on a flat line crashes unless it is inside a boost
                            // surface.
                            if (mounted && !checkSurfaceContact())
                            {
                                crashed = true;
                            }

                            if (crawling == false)
                            {
                                crawlFactor = 1;
                                crawling = true;
                            }

                            //crawl
                            if (crawlFactor * currentSpeed < 10 && !checkSurfaceContact())
                            {
                                crashed = true;
                            }

                            hitThisStep = true;

                            velocity.x = snapPoint.x - position.x;
                            velocity.y = snapPoint.y - position.y;
                        }
                        else if (mounted)
                        {
                            // Mounted on a slope: velocity turns along the line toward its higher
                            // end and keeps its speed.
                            hitThisStep = true;

                            if (s.start.y > s.end.y)
                            {
                                velocity.x = s.start.x - s.end.x;
                                velocity.y = s.start.y - s.end.y;
                            }
                            else
                            {
                                velocity.x = s.end.x - s.start.x;
                                velocity.y = s.end.y - s.start.y;
                            }

                            velocity.normalize();
                            velocity.x *= currentSpeed;
                            velocity.y *= currentSpeed;
                        }
                        else
                        {
                            // Unmounted slide on a slope: along the line toward its lower end at
                            // slidePower percent of the speed, capped at maxSlideSpeed. Example:
                            // slidePower 80 and speed 100 give 80.
                            float power = track.getTuning().slidePower / 100F;
                            float baseSpeed;

                            // stuck check: crash when the rider has not moved for a second
                            if (currentSpeed < 10F)
                            {
                                // Uses the frame clock in milliseconds, not simulation time. At
                                // most once per second the position is compared with the last
                                // check; a squared distance under 0.001 counts as stuck.
                                long currentMs = EngineCore.instance.getFrameTimeMs();

                                if (currentMs - lastStuckCheck > 1000)
                                {
                                    float distance = EngineCore.absFloat(lastStuckPoint.distanceSquared(position));

                                    if (distance < 0.001F)
                                    {
                                        crashed = true;
                                    }

                                    lastStuckPoint.x = position.x;
                                    lastStuckPoint.y = position.y;
                                    lastStuckCheck = currentMs;
                                }
                            }

                            baseSpeed = power * currentSpeed;

                            if (baseSpeed > track.getTuning().maxSlideSpeed)
                            {
                                baseSpeed = track.getTuning().maxSlideSpeed;
                            }

                            if (s.start.y < s.end.y)
                            {
                                velocity.x = s.start.x - s.end.x;
                                velocity.y = s.start.y - s.end.y;
                            }
                            else
                            {
                                velocity.x = s.end.x - s.start.x;
                                velocity.y = s.end.y - s.start.y;
                            }

                            velocity.normalize();
                            velocity.x *= baseSpeed;
                            velocity.y *= baseSpeed;
                        }

                        // Sliding on a type 5 line gets edge friction below instead of the speed
                        // boost.
                        if (lineType == 5)
                        {
                            lineType = 2;
                        }
                    }
                    else
                    {
                        // A bounce without sliding takes friction at full strength.
                        frictionScale = 1.0F;
                    }
                }
                else
                {
                    sliding = false;
                    frictionScale = 1.0F;
                }
            }
            else
            {
                sliding = false;
                frictionScale = 1.0F;
            }

            // nextExclude feeds the recursive cast and popped the sound choice below.
            int nextExclude = -1;
            boolean popped = false;

            switch (lineType)
            {
                case 1:
                    // Friction is a percent, scaled while sliding by mountedFrictionScale.
                    // Example: lineFriction 10 at full scale multiplies velocity by 0.9.
                    float frictionFactor = 1.0F - track.getTuning().lineFriction * frictionScale / 100.0F;
                    velocity.x *= frictionFactor;
                    velocity.y *= frictionFactor;
                    break;
                case 9:
                    // The next cast skips this boost line, so the rider passes through it.
                    nextExclude = hitLineIndex;
                    applyBoost(s.groupId, time);
                    break;
                case 2:
                    frictionFactor = 1.0F - track.getTuning().edgeFriction * frictionScale / 100.0F;
                    velocity.x *= frictionFactor;
                    velocity.y *= frictionFactor;
                    break;
                case 5:
                    float speedFactor = track.getTuning().speedBoost / 100.0F + 1.0F;
                    velocity.x *= speedFactor;
                    velocity.y *= speedFactor;
                    break;
                case 6:
                    // A mounted rider pops off: lifted 1.5 cells with velocity (0,−1), and the
                    // impact point is kept for processEvents. An unmounted rider crashes and ends
                    // the ride.
                    if (mounted)
                    {
                        popped = true;
                        crashed = false;
                        mounted = false;
                        pendingPointTime = time;
                        pendingPoint.x = impactPoint.x;
                        pendingPoint.y = impactPoint.y;
                        position.y -= track.getCellSize() * 1.5F;
                        destination.y = position.y;
                        velocity.x = 0;
                        velocity.y = -1;
                    }
                    else
                    {
                        crashed = true;
                        rideEnded = true;
                    }
                    break;
                case 7:
                    // Launch: the rider jumps to the line's control point, a sample 0.005 later
                    // records the jump, and it leaves along the line's normal with its speed plus
                    // launchBoost. The group is ignored afterwards and the line waits in
                    // freezeTimes for onItemBroken.
                    boostedIds.add(s.groupId);
                    position.x = s.control.x;
                    position.y = s.control.y;
                    float delayedTime = time + 0.005F;
                    recordPosition(delayedTime, position);
                    freezeTimes.put(s.lineId, time);
                    float boostForce = (track.getCellSize() * track.getTuning().launchBoost / 1000.0F) * 15.0F;
                    float speed = velocity.length();
                    speed += boostForce;
                    velocity.x = s.normal.x * speed;
                    velocity.y = s.normal.y * speed;
                    time += 0.01F;
                    break;
                case 8:
                    // Mount, only when not already mounted: the rider is placed 1.5 cells above
                    // the control point, skipping this line in that cast, and the method returns
                    // without recursing. The group's type 8 lines are ignored from then on.
                    if (mounted == false)
                    {
                        mounted = true;
                        velocity.x = 0;
                        velocity.y = slideSpeed;
                        placeRiderAt(new Vec2(s.control.x, s.control.y + track.getCellSize() * 1.5F), hitLineIndex);
                        destination.x = position.x;
                        destination.y = position.y;
                        pendingAnchorTime = time;
                        anchorLineId = s.lineId;
                        triggeredIds.add(s.groupId);
                        time += 0.01F;
                        recordPosition(time, position);
                        return time;
                    }
                    break;
                case 4:
                    // Example: bounceDamping 20 keeps 80% of the speed before the push along the
                    // normal.
                    float speedReduction = 1.0F - track.getTuning().bounceDamping / 100.0F;
                    velocity.x *= speedReduction;
                    velocity.y *= speedReduction;
                    float boostWithDistance = track.getCellSize() * track.getTuning().bouncePush;
                    sealTimes.put(s.lineId, time);
                    boostForce = (boostWithDistance / 1000F) * 15F;
                    velocity.x += s.normal.x * boostForce;
                    velocity.y += s.normal.y * boostForce;
                    break;
                case 3:
                    // Goal: the run ends with reachedGoal set and a final sample at the control
                    // point 15 units later, which passedEnd waits for; a mounted rider is dropped
                    // first.
                    if (mounted)
                    {
                        mounted = false;
                        pendingPointTime = time;
                        pendingPoint.x = impactPoint.x;
                        pendingPoint.y = impactPoint.y;
                        position.y -= track.getCellSize() * 1.5f;
                    }

                    crashed = true;
                    reachedGoal = true;
                    time += 15;
                    recordPosition(time, s.control);
                    break;
            }

            if (mounted)
            {
                // A mounted rider that is not moving up and has almost no sideways speed crashes.
                if (velocity.y <= 0.0F && -0.001f < velocity.x && velocity.x < 0.001f)
                {
                    crashed = true;
                }
            }

            if (!crawling)
            {
                // Outside a crawl, meeting a flat upward-facing line with little sideways speed
                // while still moving down is a crash.
                if (isFlatLine(s) && s.normal.y > 0.0F && -1.0F < velocity.x && velocity.x < 1.0F && velocity.y < 0.0)
                {
                    crashed = true;
                }
            }

            //sound
            if (this.track.isSoundEnabled() && (!this.track.isEditMode() || simulating))
            {
                // Sound is queued only when enabled, and in edit mode only during a run. Hard
                // contacts (not sliding, another line type, or no contact last step) queue a
                // contact sound when faster than 50 or not type 1 or 2; continued sliding on type
                // 1 or 2 queues a roll event, with -1 when sideways speed is small.
                if (mounted == false && popped == false)
                {
                    if (!sliding || (lineType != 2 && lineType != 1) || !wasContact)
                    {
                        if (currentSpeed > 50F || (lineType != 2 && lineType != 1))
                        {
                            contactEvents.add(new Event(time, s.lineId));
                        }
                    }
                    else
                    {
                        if (EngineCore.absFloat(velocity.x) > 5F)
                        {
                            bounceEvents.add(new Event(time, s.lineId));
                        }
                        else
                        {
                            bounceEvents.add(new Event(time, -1));
                        }
                    }
                }
            }

            if (crashed)
            {
                return time;
            }

            // The leftover motion is the new velocity scaled by the unused part of the cast.
            // Example: a hit at 0.4 leaves 0.6 of the new velocity and 9 of 15 time units.
            float remainingFraction = 1.0F - closestFraction;
            // At depth 100 the rider stays put and the rest of the time passes, which bounds the
            // recursion.
            if (depth == 100)
            {
                time += restTime;
                recordPosition(time, position);
                EngineCore.logInfo("Physics", "moveTo max depth");
                return time;
            }
            targetX = position.x + velocity.x * remainingFraction;
            targetY = position.y + velocity.y * remainingFraction;
            return moveRider(targetX, targetY, time, restTime, track, nextExclude, depth + 1);
        }
        else
        {
            if (this.track.isSoundEnabled() && (!this.track.isEditMode() || simulating))
            {
                if (!contactThisFrame)
                {
                    // A move with no hit and no contact this step queues a -1 roll event.
                    bounceEvents.add(new Event(time, -1));
                }
            }
        }

        // Reached only without a hit: the whole move and the whole remaining time are taken.
        position.x = destination.x;
        position.y = destination.y;
        time += remainingTime;
        recordPosition(time, position);
        return time;
    }

    /**
     * Casts from the current position to endPoint and keeps the nearest crossed line. The results
     * are hitLineIndex, closestFraction (0..1 along the cast) and the hit point, which is written
     * into hitPoint. With no hit, hitLineIndex is -1 and closestFraction is 1. excludeIndex is
     * compared with the list index, not with Segment.lineId.
     */
    public void findNearestLine(Vec2 endPoint, int excludeIndex, int excludeGroupId)
    {
        // This is an alias, not a copy: the hit point lands in hitPoint, which moveRider and
        // placeRiderAt read afterwards.
        Vec2 nearestHit = hitPoint;
        hitLineIndex = -1;
        closestFraction = 1.0F;
        Vec2 resultPoint;

        for (int i = 0; i < lines.size(); i++)
        {
            if (excludeIndex == i)
            {
                continue;
            }

            resultPoint = new Vec2();
            Segment line = lines.get(i);

            if (excludeGroupId == line.groupId)
            {
                continue;
            }

            if (!segmentHitsLine(position, endPoint, line, resultPoint))
            {
                continue;
            }

            // Only strictly nearer hits replace the best one, so on a tie the earlier line in the
            // list wins.
            if (hitFraction >= closestFraction)
            {
                continue;
            }

            // Type 8 lines are ignored while mounted or once their group has been used; ignored
            // lines leave closestFraction untouched.
            if (line.type == 8)
            {
                if (mounted || triggeredIds.contains(line.groupId))
                {
                    continue;
                }
            }
            else if (line.type == 7)
            {
                // Type 7 groups are ignored once launched from.
                if (boostedIds.contains(line.groupId))
                {
                    continue;
                }
            }
            else if (line.type == 9)
            {
                boolean isActive;
                Triangle t = surfaces.get(line.groupId);

                // Type 9 lines block only while their surface is active; in replay mode during a
                // run every surface counts as active.
                if (!replayMode)
                {
                    isActive = t.active;
                }
                else
                {
                    isActive = t.active || simulating;
                }

                if (!isActive)
                {
                    continue;
                }
            }

            closestFraction = hitFraction;
            nearestHit.x = resultPoint.x;
            nearestHit.y = resultPoint.y;
            hitLineIndex = i;
        }
    }

    /**
     * Uses s1 as the moving segment; like every intersection call it overwrites hitFraction.
     */
    public boolean segmentsIntersect(Segment s1, Segment s2, Vec2 intersection)
    {
        return segmentHitsLine(s1.start, s1.end, s2, intersection);
    }

    public boolean segmentHitsLine(Vec2 start, Vec2 end, Segment target, Vec2 intersection)
    {
        return intersectSegments(start.x, start.y, end.x, end.y, target.start.x, target.start.y, target.end.x, target.end.y, intersection) == 1;
    }

    /**
     * Pushes the rider from each surface it is inside whose cooldown has passed. During a run
     * inactive surfaces are checked too, and applyBoost then decides through triggerSurface.
     */
    public void applySurfaceEffects(float time)
    {
        for (int i = 0; i < surfaces.size(); i++)
        {
            Triangle t = surfaces.get(i);

            if (!t.active && !simulating)
            {
                continue;
            }

            if (t.lastTime + triggerDelay > time)
            {
                continue;
            }

            if (!isTriangleOverlap(position, t.p1, t.p3, t.p4) && !isTriangleOverlap(position, t.p1, t.p2, t.p3))
            {
                continue;
            }

            applyBoost(i, time);
        }
    }

    /**
     * With onlyHardSurfaces, only static lines and solid surfaces are removed and the rest stay;
     * otherwise everything goes. Either way the recorded path and mount state are cleared and
     * group ids restart at 1, while position and velocity stay as they are.
     */
    public void clearLines(boolean onlyHardSurfaces)
    {
        if (!onlyHardSurfaces)
        {
            lines.clear();
            surfaces.clear();
        }
        else
        {
            int i = 0;

            while (i < lines.size())
            {
                Segment l = lines.get(i);

                if (l.isStatic)
                {
                    lines.remove(i);
                    // Stepping i back keeps it on the element that moved into the removed slot.
                    i--;
                }

                i++;
            }

            i = 0;

            while (i < surfaces.size())
            {
                Triangle t = surfaces.get(i);

                if (t.solid)
                {
                    surfaces.remove(i);
                    i--;
                }

                i++;
            }
        }

        eventTimes.clear();
        eventPoints.clear();
        trail.clear();
        mounted = false;
        attached = false;
        anchorLineId = -1;
        pendingAnchorTime = -1;
        pendingPointTime = -1;
        triggeredIds.clear();
        boostedIds.clear();
        sealTimes.clear();
        groupCounter = 1;
        lastEventTime = -1;
    }

    /**
     * replayIndex goes to -1 because passesTrigger adds one before reading, so the next lookup
     * uses expectedIds[0].
     */
    public void clearIdHistory()
    {
        finalizedIds.clear();
        lineTypes.clear();
        lineIds.clear();
        recentIds.clear();
        expectedIds.clear();
        lineIdHistory.clear();
        replayLog.clear();
        replayIndex = -1;
        loopDetected = false;
    }

    /**
     * Example: shape 2 at grid (35,120) gives 2·10000000 + 350000 + 120 = 20350120. The sum is
     * built in int arithmetic and then widened to long.
     */
    public long packKey(int gridX, int gridY, int shape)
    {
        return shape * 10000000 + gridX * 10000 + gridY;
    }

    /**
     * Only prepareLines uses this, to keep types 9 and 10 out of the outward push and the bridges.
     */
    public boolean isCollidable(int type)
    {
        return !(type == 9 || type == 10);
    }

    /**
     * Reports a tap to the level when the check passes on an inactive surface, converting time
     * back to display units.
     */
    public boolean triggerSurface(int groupId, float time)
    {
        boolean passed = passesTrigger(groupId, time);

        if (passed)
        {
            Triangle t = surfaces.get(groupId);

            if (!t.active)
            {
                track.recordTap(t.surfaceId, time / track.getTuning().timeScale);
            }
        }

        return passed;
    }

    /**
     * Each call during a run logs the groupId and advances replayIndex. While expected ids remain,
     * it passes only if the next one matches. After that, simulateOnly passes everything;
     * otherwise the id is kept for the repeat check and the call fails.
     */
    public boolean passesTrigger(int groupId, float time)
    {
        if (!simulating)
        {
            return false;
        }

        replayIndex++;
        replayLog.add(groupId);

        if (replayIndex < expectedIds.size())
        {
            return expectedIds.get(replayIndex) == groupId;
        }

        if (simulateOnly)
        {
            return true;
        }

        recentIds.add(groupId);

        // the same surface triggered three times in a row ends the run
        if (recentIds.size() > 3)
        {
            // Example: recentIds [4,2,2,2] ends in three 2s and crashes; the list must hold at
            // least four ids before it is checked.
            int newIndex = recentIds.get(recentIds.size() - 1);
            int repeatCount = 1;

            int i = recentIds.size() - 2;

            while (i >= 0)
            {
                int oldIndex = recentIds.get(i);

                if (newIndex == oldIndex)
                {
                    repeatCount++;
                    i--;
                    continue;
                }

                break;
            }

            if (repeatCount == 3)
            {
                crashed = true;
            }
        }

        return false;
    }

    /**
     * Returns the foot of the perpendicular from p onto the infinite line through the segment,
     * solving that line and its perpendicular through p by Cramer's rule. Example: line
     * (0,0)–(10,0) and p (3,5) give (3,0). A zero-length line makes det 0 and returns p itself.
     */
    public Vec2 computeIntersection(Segment line, Vec2 p)
    {
        float a1 = line.end.y - line.start.y;
        float b1 = line.start.x - line.end.x;
        double c1 = line.start.x * a1 + line.start.y * b1;
        float a2 = -b1;
        double c2 = a2 * p.x + a1 * p.y;
        double det = a1 * a1 - a2 * b1;
        float x;
        float y;

        if (det != 0)
        {
            x = (float) ((a1 * c1 - b1 * c2) / det);
            y = (float) ((a1 * c2 - a2 * c1) / det);
        }
        else
        {
            x = p.x;
            y = p.y;
        }

        return new Vec2(x, y);
    }

    /**
     * One track line. type selects its behaviour in moveRider; groupId ties it to its shape, or
     * for type 9 to an index in surfaces; lineId is the shape id reported to the level; control is
     * the point used by the goal, launch and mount cases.
     */
    public class Segment
    {
        public Vec2 start = new Vec2();
        public Vec2 end = new Vec2();
        public Vec2 mid = new Vec2();
        public Vec2 normal = new Vec2();
        public Vec2 control = new Vec2();
        public int groupId;
        public int type;
        public int lineId;
        /**
         * Chooses which prepareLines pass handles the line; clearLines(true) removes static lines.
         */
        public boolean isStatic;

        public Segment(float p1x, float p1y, float p2x, float p2y, int type, int groupId, int lineId, float cx, float cy, boolean isStatic)
        {
            start = new Vec2(p1x, p1y);
            end = new Vec2(p2x, p2y);
            this.groupId = groupId;
            control = new Vec2(cx, cy);
            this.type = type;
            this.lineId = lineId;
            this.isStatic = isStatic;
            updateNormal();
        }

        /**
         * Also refreshes mid. The normal is start→end turned a quarter counterclockwise; a
         * zero-length line gets (0,0).
         */
        public void updateNormal()
        {
            updateMidpoint();
            normal.x = -(end.y - start.y);
            normal.y = end.x - start.x;
            normal.normalize();
        }

        public void updateMidpoint()
        {
            mid.x = start.x + (end.x - start.x) / 2.0F;
            mid.y = start.y + (end.y - start.y) / 2.0F;
        }
    }

    /**
     * Boost area with four corners p1..p4, tested as two triangles. origin and the p1–p2 length
     * scale the push, normal gives its direction, lastTime and active gate it, surfaceId is the id
     * the level knows, and solid marks it for clearLines(true).
     */
    public class Triangle
    {
        public Vec2 origin = new Vec2();
        public Vec2 normal = new Vec2();
        public Vec2 p1 = new Vec2();
        public Vec2 p2 = new Vec2();
        public Vec2 p3 = new Vec2();
        public Vec2 p4 = new Vec2();
        public float lastTime;
        public boolean active;
        public int surfaceId;
        public boolean solid;

        public Triangle(Vec2 origin, Vec2 p1, Vec2 p2, Vec2 p3, Vec2 p4, Vec2 normal, int surfaceId, boolean solid)
        {
            // Copies every vector, so later changes to the caller's vectors do not move the
            // surface.
            this.origin = new Vec2(origin);
            this.p1 = new Vec2(p1);
            this.p2 = new Vec2(p2);
            this.p3 = new Vec2(p3);
            this.p4 = new Vec2(p4);
            this.normal = new Vec2(normal);
            lastTime = 0;
            active = false;
            this.surfaceId = surfaceId;
            this.solid = solid;
        }
    }

    /**
     * A time-stamped id in simulation units waiting in a queue for processEvents; lineId -1 stands
     * for no line.
     */
    public class Event
    {
        public float time;

        public Event(float time, int lineId)
        {
            this.time = time;
            this.lineId = lineId;
        }

        public int lineId;
    }

    /**
     * Mutable 2D vector; most methods change it in place, so shared instances such as position and
     * hitPoint must be copied before being kept.
     */
    public static class Vec2
    {
        public Vec2()
        {
            x = 0;
            y = 0;
        }

        public Vec2(Vec2 copyFrom)
        {
            x = copyFrom.x;
            y = copyFrom.y;
        }

        public Vec2(float x, float y)
        {
            this.x = x;
            this.y = y;
        }

        public float x;
        public float y;

        /**
         * Each axis must differ by less than 0.001; the distance itself is not used.
         */
        public boolean nearlyEquals(Vec2 other)
        {
            float dx = x - other.x;
            float dy = y - other.y;
            return dx < 0.001F && -dx < 0.001F && dy < 0.001F && -dy < 0.001F;
        }

        /**
         * Compares truncated coordinates; the cast truncates toward zero, so −0.5 and 0.5 fall in
         * the same cell.
         */
        public boolean sameCell(Vec2 other)
        {
            return (int) x == (int) other.x && (int) y == (int) other.y;
        }

        public float distanceSquared(Vec2 other)
        {
            float dx = x - other.x;
            float dy = y - other.y;
            return dx * dx + dy * dy;
        }

        public float dot(Vec2 other)
        {
            return x * other.x + y * other.y;
        }

        public Vec2 copy()
        {
            return new Vec2(this);
        }

        public float length()
        {
            return (float) Math.sqrt(dot(this));
        }

        /**
         * A zero vector stays zero instead of dividing by zero.
         */
        public void normalize()
        {
            float currentLength = length();
            if (currentLength > 0.0F)
            {
                float invLength = 1.0F / currentLength;
                x = x * invLength;
                y = y * invLength;
            }
            else
            {
                x = 0.0F;
                y = 0.0F;
            }
        }

        /**
         * Reflects across a line with unit normal n: v − 2(v·n)n. Example: (3,−4) with n (0,1)
         * becomes (3,4). A non-unit normal scales the result.
         */
        public void reflect(Vec2 normal)
        {
            float d = dot(normal) * 2.0F;
            x = x - normal.x * d;
            y = y - d * normal.y;
        }
    }
}
