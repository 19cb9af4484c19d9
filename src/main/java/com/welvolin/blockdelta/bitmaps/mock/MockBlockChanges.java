package com.welvolin.blockdelta.bitmaps.mock;

import java.io.IOException;

/**
 * Mocks up the extraction of the features that would occur when using the
 * native block changes implementation.
 */
public class MockBlockChanges extends AbstractMockBlockChanges {

	/**
	 * Each instance extracts its own temp copy of the changes corpus.
	 */
	public MockBlockChanges() throws IOException {
		super(MockCorpus.extractChangesBitmapFile());
	}

}
