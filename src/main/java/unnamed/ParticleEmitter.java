/*
 * Emits one burst of particles outward from a point. The setters set the count, duration, image or
 * texture, size and length; start checks them, gives each particle a random direction, travel
 * factor and life, and records the start time; render then draws each particle at a position, size
 * and fade derived from the time elapsed. stop, or a burst that runs past its duration without
 * looping, resets startTime to 0, which isRunning reports, while the running flag stays true once
 * start has succeeded.
 */
package unnamed;

public class ParticleEmitter {


    public Particle[] particles = null;
    public int count = 0;
    /**
     * Frame time in ms when the burst began; 0 means stopped.
     */
    public long startTime;
    public int duration;
    public Sprite image;
    public Texture sprite;
    public boolean loop;
    public boolean running;
    public int width;
    public int height;

    public int length;
    public float fadeAmount;
    public float growth;
    public Color color;




    public ParticleEmitter() {
        this.image = null;
        this.startTime = 0;
        this.duration = 0;
        this.loop = false;
        this.running = false;
        this.width = 0;
        this.height = 0;
        this.length = 0;
        this.fadeAmount = 0.f;
        this.growth = 3;
        this.color = new Color(255,255,255);

    }

    public void render() {
        if (!running || startTime <= 0) {
            return;
        }

        // A clock earlier than startTime resets startTime to it, so delta is never negative.
        long gameTime = EngineCore.instance.getFrameTimeMs();
        if (gameTime < startTime) {
            startTime = gameTime;
        }
        long delta = gameTime - startTime;
        // A non-looping burst stops once its duration has passed; a looping one wraps delta back
        // into the duration with the modulo below.
        if (delta >= duration && !loop) {
            startTime = 0;
            return;
        }

        float progress = 0;
        delta = delta % duration;
        float alpha = 0;

        for (int i = 0; i < count; i++) {
            Particle particle = this.particles[i];
            // Each particle lives for life (0.7 to 1.0) times the duration; with a duration of
            // 1000 and a life of 0.8 that is 800 ms, so delta 400 gives progress 0.5. Past 1 the
            // particle is skipped, so short-lived particles vanish earlier in each cycle.
            progress = (float)delta / (int)((particle.life * duration));
            if ((progress < 0) || (progress > 1)) {
                continue;
            }
            // The distance travelled is lifeSpan * progress * length along a unit direction;
            // lifeSpan and maxLife are equal, so both axes use the same factor.
            float x = particle.posX + (particle.lifeSpan * progress * particle.velX * length);
            float y = particle.posY + (particle.maxLife * progress * particle.velY * length);

            //fading
            alpha = 1 + (fadeAmount - 1) * progress;
            alpha = EngineCore.clampFloat(0, alpha, 1);

            EngineCore.instance.setColorRGBA((color.red*alpha),(color.green*alpha),(color.blue*alpha), alpha);

            // The size grows to (1 + growth) times the base size by the end: with the default
            // growth of 3, a size of 20 reaches 80.
            int drawWidth = (width + (int)((width * (growth * progress))));
            int drawHeight = (height + (int)((height * (growth * progress))));

            if (image != null) {
                // The particle is drawn centred on x and y; image is used when both image and
                // sprite are set.
                EngineCore.instance.drawTexture(image, (int)x- drawWidth / 2, (int)y-drawHeight/2,drawWidth,drawHeight);
            }
            else if (sprite != null) {
                EngineCore.instance.drawPicture(sprite, (int)x- drawWidth / 2, (int)y-drawHeight/2,drawWidth,drawHeight);

            }
        }


    }

    public boolean isRunning() {
        return (startTime > 0);
    }

    public void setColor(Color color) {
        this.color = color;
    }

    /**
     * Replaces every particle, so it has to be called before start, which fills them in.
     */
    public void setCount(int count) {
        particles = new Particle[count];

        for (int i = 0; i < count; i++) {
            particles[i] = new Particle();
        }

        this.count = count;
    }

    public void setDuration(int duration) {
        this.duration = duration;
    }

    public void setSprite(Texture texture) {
        this.sprite = texture;
    }

    public void setImage(Sprite image) {
        this.image = image;
    }

    public void setImageByName(String fileName) {
        setImage(EngineCore.instance.findImage(fileName));
    }

    public void setLength(int length) {
        this.length = length;
    }

    public void setLoop(boolean loop) {
        this.loop = loop;
    }

    public void setSize(int size) {
        this.height = size;
        this.width = size;
    }


    /**
     * Each failed check logs an error and returns with the emitter state unchanged.
     */
    public void start(float x, float y) {
        if (count <= 0) {
            EngineCore.logError("ASParticle", "please set a count before start");
            return;
        }
        if (duration <= 0) {
            EngineCore.logError("ASParticle", "please set a duration before start");
            return;
        }
        if (image == null && sprite == null) {
            EngineCore.logError("ASParticle", "please set an image before start");
            return;
        }
        if ((height <= 0) || (width <= 0)) {
            EngineCore.logError("ASParticle", "please set a size before start");
            return;
        }

        if (length <= 0) {
            EngineCore.logError("ASParticle", "please set a length before start");
            return;
        }

        startTime = EngineCore.instance.getFrameTimeMs();

        for (int i = 0; i < count; i++) {

            particles[i].posX = x;
            particles[i].posY = y;

            // The angle is picked in hundredths of a degree over 0 to 360.
            float degree = EngineCore.randomRange(0, 36000) / 100.f;
            float radian = EngineCore.degToRad(degree);
            particles[i].velX = EngineCore.cos(radian);
            particles[i].velY = EngineCore.sin(radian);

            // lifeSpan runs from 0.3 to 1.0 and scales how far the particle travels.
            particles[i].lifeSpan = EngineCore.randomRange(0, 700) / 1000.f + 0.3f;
            particles[i].maxLife = particles[i].lifeSpan;

            float scale = EngineCore.randomRange(0, 1000) / 1000.f;
            particles[i].scale = particles[i].lifeSpan / scale;
            particles[i].scaleRate = particles[i].maxLife / scale;
            particles[i].life = EngineCore.randomRange(0, 300) / 1000.f + 0.7f;
        }

        running = true;
    }

    public void stop() {
        startTime = 0;
    }

    public class Particle {
        public float posX;
        public float posY;
        public float life;
        public float velX;
        public float velY;
        public float lifeSpan;
        public float maxLife;
        public float scale;
        public float scaleRate;
    }
}
