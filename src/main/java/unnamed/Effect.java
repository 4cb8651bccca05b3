package unnamed;

/**
 * One effect entry of a mission's AttributeUpdater. The table stores one int per effect, which the
 * loader reads and discards, so an Effect holds no data.
 */
public final class Effect {
}
