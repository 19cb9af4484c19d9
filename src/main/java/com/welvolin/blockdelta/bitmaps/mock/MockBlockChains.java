package com.welvolin.blockdelta.bitmaps.mock;

import java.io.IOException;

/**
 * Mocks up the extraction of the features that would occur when using the
 * native block chains implementation.
 */
public class MockBlockChains extends AbstractMockBlockChanges {

	/**
	 * Each instance extracts its own temp copy of the chains corpus.
	 */
	public MockBlockChains() throws IOException {
		super(MockCorpus.extractChainsBitmapFile());
	}

}
