package com.webperfcenter.net;

public class WebPageGrouper {
}
