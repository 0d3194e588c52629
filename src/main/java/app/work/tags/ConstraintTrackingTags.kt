package app.work.tags

import androidx.work.Logger

/**
 * Log tag of the constraint tracking worker.
 */
object ConstraintTrackingTags {
    /**
     * Computed once, on first access to this object.
     */
    val TAG: String = Logger.tagWithPrefix("ConstraintTrkngWrkr")
}
