package filters;

import java.util.function.Predicate;

import app.changelog.model.ChangelogTextItem;
import ui.items.FilterRule;

/**
 * Keeps the changelog rows that the changelog dialog shows too (its default filter rule).
 */
public final class ChangelogFilter implements Predicate<ChangelogTextItem> {
    private final FilterRule rule = new FilterRule();

    @Override
    public boolean test(final ChangelogTextItem row) {
        return rule.matches(row);
    }
}
