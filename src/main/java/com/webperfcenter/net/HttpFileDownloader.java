package com.webperfcenter.net;

public class HttpFileDownloader {
}
