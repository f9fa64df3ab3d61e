package com.webperfcenter.util;

public interface iCloneable {
}
