package com.webperfcenter.util;

public interface Timeable {
}
