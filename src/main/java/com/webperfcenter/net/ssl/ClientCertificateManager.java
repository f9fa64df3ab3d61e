package com.webperfcenter.net.ssl;

public class ClientCertificateManager {
}
