package filters;

import java.util.function.Predicate;

import app.changelog.model.ChangelogHeaderItem;
import ui.items.FilterRule;

/**
 * Keeps the changelog rows that the changelog dialog shows too (its default filter rule).
 */
public final class ChangelogFilter implements Predicate<ChangelogHeaderItem> {
    private final FilterRule rule = new FilterRule();

    @Override
    public boolean test(final ChangelogHeaderItem row) {
        return rule.matches(row);
    }
}
