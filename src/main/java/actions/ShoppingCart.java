package actions;

/**
 * The files collected for a later paste, as the contextual action bar's cart entry counts them.
 */
public interface ShoppingCart {
    int getCount();
}
