package unnamed;

/**
 * One effect of a mission's AttributeUpdater; the table stores one int per effect and nothing of
 * it is used yet.
 */
public final class Effect {
}
