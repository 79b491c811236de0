// Stand-in for the host application's extension API (the real one can't be had).
package se.pelrabex.extensions.store.query;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.function.Function;

import se.pelrabex.extensions.store.MTLanguage;
import se.pelrabex.extensions.store.MTSubscriber;
import se.pelrabex.extensions.store.MTUser;

/**
 * A query over the users or subscribers of a workspace. It is built step by step and handed to the
 * evaluator of the workspace that created it by {@link #execute()}.
 */
public class MTQuery {

    public enum SortColumn {
        TITLE,
        TITLE_OR_EMAIL
    }

    private final Function<MTQuery, MTQueryResult> evaluator;
    private Class<?> itemType;
    private List<?> selectedIDs;
    private SortColumn sortColumn;
    private boolean ascending;
    private Locale sortLocale;
    private String pattern;
    private boolean caseSensitive;
    private boolean partialMatch;

    public MTQuery(Function<MTQuery, MTQueryResult> evaluator) {
        this.evaluator = Objects.requireNonNull(evaluator);
    }

    public MTQuery users() {
        itemType = MTUser.class;
        return this;
    }

    public MTQuery subscribers() {
        itemType = MTSubscriber.class;
        return this;
    }

    public MTQuery selectAll() {
        selectedIDs = null;
        return this;
    }

    public MTQuery select(List<?> ids) {
        selectedIDs = new ArrayList<>(ids);
        return this;
    }

    public MTQuery sort(SortColumn column, boolean ascending, MTLanguage language, Locale locale) {
        this.sortColumn = column;
        this.ascending = ascending;
        this.sortLocale = locale;
        return this;
    }

    public MTQuery withPattern(String pattern, MTLanguage language, boolean caseSensitive, boolean partialMatch) {
        this.pattern = pattern;
        this.caseSensitive = caseSensitive;
        this.partialMatch = partialMatch;
        return this;
    }

    public MTQueryResult execute() {
        return evaluator.apply(this);
    }

    /** MTUser.class or MTSubscriber.class; null until users() or subscribers() is called. */
    public Class<?> getItemType() {
        return itemType;
    }

    /** The IDs given to select(..), or null when all items are selected. */
    public List<?> getSelectedIDs() {
        return selectedIDs;
    }

    /** Null when unsorted. */
    public SortColumn getSortColumn() {
        return sortColumn;
    }

    public boolean isAscending() {
        return ascending;
    }

    public Locale getSortLocale() {
        return sortLocale;
    }

    /** Null when there is no pattern. */
    public String getPattern() {
        return pattern;
    }

    public boolean isCaseSensitive() {
        return caseSensitive;
    }

    public boolean isPartialMatch() {
        return partialMatch;
    }
}
