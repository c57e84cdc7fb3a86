package unnamed;

/**
 * What a PlaceholderBase can be attached to; it carries no state of its own.
 */
public class Attachment {
}
