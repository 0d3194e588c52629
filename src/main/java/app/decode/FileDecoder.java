/*
 * Decoder that accepts File input and wraps the file unchanged in a FileOrBytes resource, ignoring
 * the requested size and options.
 */
package app.decode;

import java.io.File;
import java.io.IOException;

import app.fetch.FileOrBytes;

import decoding.DataDecoder;
import decoding.EncodeOptions;
import resource.DecodedResource;

public final class FileDecoder implements DataDecoder {
	@Override
	public boolean handles(Object _data, EncodeOptions _options) throws IOException {
		// Claims every input; an argument that is not a File fails here with ClassCastException.
		File file = (File)_data;
		return true;
	}

	@Override
	public DecodedResource decode(Object _data, int _width, int _height, EncodeOptions _options) throws IOException {
		File file = (File)_data;
		return new FileOrBytes(file);
	}
}
