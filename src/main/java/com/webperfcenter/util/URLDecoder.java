package com.webperfcenter.util;

public class URLDecoder {
}
