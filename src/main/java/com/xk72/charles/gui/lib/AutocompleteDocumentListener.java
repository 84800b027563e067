/*
 * Feeds the autocomplete field's debounced editor text, lowercased, into its option filter, where
 * the options are lowercased too, so matching ignores case.
 */
package com.xk72.charles.gui.lib;

final class AutocompleteDocumentListener extends DebouncedDocumentListener {

    private JAutocompleteTextField owner;

    AutocompleteDocumentListener(JAutocompleteTextField autocompleteTextField) {
        this.owner = autocompleteTextField;
    }

    @Override
    public final void textChanged(String newValue) {
        // The flag makes the combo box skip action events while the model is rebuilt, and finally
        // clears it even if filtering throws.
        owner.filtering = true;
        try {
            owner.filterOptions(newValue.toLowerCase());
        } finally {
            owner.filtering = false;
        }
    }

}
