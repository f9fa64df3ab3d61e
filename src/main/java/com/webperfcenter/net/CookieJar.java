package com.webperfcenter.net;

public class CookieJar {
}
