package com.dalvinia.util.generators;

public class RandomDataGenerator extends DataGenerator {
}
