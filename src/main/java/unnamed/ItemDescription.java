/*
 * Item with a price whose text form joins the non-empty name, the non-empty description and a
 * non-zero price; for example name A, description B and price 10 give "A，B。价格10。". The reserved
 * argument is not stored.
 */
package unnamed;

public final class ItemDescription extends ItemBase {
    public ItemDescription(final int id, final String name, final String description, final int kind, final int reserved, final int price) {
        super(id, name, description, kind);
        this.price = price;
    }

    @Override
    public final String toString() {
        final StringBuffer sb = new StringBuffer();
        if (this.name.length() != 0) {
            sb.append(this.name).append("，");
        }
        if (this.description.length() != 0) {
            sb.append(this.description).append("。");
        }
        if (this.price != 0) {
            sb.append("价格");
            sb.append(this.price);
            sb.append("。");
        }
        return sb.toString();
    }
}
