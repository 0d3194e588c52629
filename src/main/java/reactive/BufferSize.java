package reactive;

public abstract class BufferSize<T> {
	/** The default buffer size: 128 and can be changed with the system parameter "rx2.buffer-size". */
	public static final int bufferSize;

	static {
		// A zero or negative setting is raised to 1, so the size is always positive.
		bufferSize = Math.max(1, Integer.getInteger("rx2.buffer-size", 128));
	}
}
