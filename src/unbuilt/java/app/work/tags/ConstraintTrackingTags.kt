package app.work.tags

import logging.ConnectivityReceiver

/**
 * Log tag of the constraint tracking worker.
 */
object ConstraintTrackingTags {
    /**
     * Computed once, on first access to this object.
     */
    val TAG: String = ConnectivityReceiver.tagWithPrefix("ConstraintTrkngWrkr")
}
