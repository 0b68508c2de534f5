// Stand-in for JEI's IRecipeTransferError: why a transfer cannot be done, and whether the + button still works.
package mezz.jei.api.recipe.transfer;

public interface IRecipeTransferError {
    Type getType();

    default int getMissingCountHint() { return 0; }

    enum Type {
        INTERNAL(false), USER_FACING(false), COSMETIC(true);

        public final boolean allowsTransfer;

        Type(boolean allowsTransfer) { this.allowsTransfer = allowsTransfer; }
    }
}
