package com.dalvinia.blockdata;

import com.webperfcenter.io.InputStreamProvider;

/**
 * A block of data, read as a stream as often as needed.
 */
public interface DataBlock extends InputStreamProvider {
}
