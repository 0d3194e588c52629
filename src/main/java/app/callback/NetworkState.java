/*
 * Immutable value holding four network flags (connected, validated, metered, not roaming) with
 * value equality, hashing and a readable string. Two instances are equal exactly when all four
 * flags match.
 */
package app.callback;

public final class NetworkState {
	public final boolean connected;
	public final boolean validated;
	public final boolean metered;
	public final boolean notRoaming;

	public NetworkState(boolean _isConnected,
	                    boolean _isValidated,
	                    boolean _isMetered,
	                    boolean _hasNotRoaming) {
		this.connected = _isConnected;
		this.validated = _isValidated;
		this.metered = _isMetered;
		this.notRoaming = _hasNotRoaming;
	}

	@Override
	public boolean equals(Object _another) {
		if (this == _another) {
			return true;
		} else if (_another instanceof NetworkState) {
			NetworkState o = (NetworkState)_another;
			if (this.connected != o.connected) return false;
			if (this.validated != o.validated) return false;
			if (this.metered != o.metered) return false;
			return this.notRoaming == o.notRoaming;
		} else {
			return false;
		}
	}

	@Override
	public int hashCode() {
		// Base-31 hash over the flags in declared order, each counted as 0 or 1. The 16
		// combinations hash to distinct values, from 0 (all false) to 30784 (all true:
		// ((1·31+1)·31+1)·31+1).
		int result = this.connected ? 1 : 0;
		result = 31 * result + (this.validated ? 1 : 0);
		result = 31 * result + (this.metered ? 1 : 0);
		result = 31 * result + (this.notRoaming ? 1 : 0);
		return result;
	}

	@Override
	public String toString() {
		return "NetworkState(isConnected=" + this.connected + ", isValidated=" + this.validated + ", isMetered=" + this.metered + ", isNotRoaming=" + this.notRoaming + ')';
	}
}
