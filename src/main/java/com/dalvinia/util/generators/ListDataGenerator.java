package com.dalvinia.util.generators;

public class ListDataGenerator extends DataGenerator {
}
