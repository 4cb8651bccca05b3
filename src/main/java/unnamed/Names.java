package unnamed;

/**
 * The names ScInterpreter registers as zero-valued global variables at start-up: the hero
 * attribute keys (AttributeNames.attributeKeys), which op 65 GetHeroAttr writes into, so scripts
 * can test them before any script has set them.
 */
public final class Names {
    public static final String[] names = AttributeNames.attributeKeys;
}
