package com.webperfcenter.net;

public class StreamUtils {
}
