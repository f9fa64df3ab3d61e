package com.webperfcenter.net;

public class Cookie implements java.io.Serializable {
}
