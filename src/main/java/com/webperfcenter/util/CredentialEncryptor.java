package com.webperfcenter.util;

public class CredentialEncryptor {
}
