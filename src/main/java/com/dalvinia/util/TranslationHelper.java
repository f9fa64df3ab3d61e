package com.dalvinia.util;

public class TranslationHelper {
}
