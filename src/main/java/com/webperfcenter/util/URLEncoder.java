package com.webperfcenter.util;

public class URLEncoder {
}
