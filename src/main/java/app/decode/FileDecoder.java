/*
 * Glide decoder that accepts every input and wraps it, cast to File without a check, in a
 * FileOrBytes resource; width, height and options are not used.
 */
package app.decode;

import java.io.File;
import java.io.IOException;

import app.fetch.FileOrBytes;

import com.bumptech.glide.load.Options;
import com.bumptech.glide.load.ResourceDecoder;
import com.bumptech.glide.load.engine.Resource;

public final class FileDecoder implements ResourceDecoder {
	@Override
	public boolean handles(Object _data, Options _options) throws IOException {
		return true;
	}

	@Override
	public Resource decode(Object _data, int _width, int _height, Options _options) throws IOException {
		File file = (File)_data;
		return new FileOrBytes(file);
	}
}
