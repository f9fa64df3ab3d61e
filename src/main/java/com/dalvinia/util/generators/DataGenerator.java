package com.dalvinia.util.generators;

public abstract class DataGenerator implements java.io.Serializable {
}
