package com.webperfcenter.util;

public interface iTimeable {
}
