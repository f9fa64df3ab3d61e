package com.webperfcenter.util;

public class TranslatableTemplate<T> {
}
