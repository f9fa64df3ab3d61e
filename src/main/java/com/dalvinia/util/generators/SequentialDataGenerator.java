package com.dalvinia.util.generators;

public class SequentialDataGenerator extends DataGenerator {
}
