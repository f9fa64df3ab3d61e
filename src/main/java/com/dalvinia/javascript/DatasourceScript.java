package com.dalvinia.javascript;

public class DatasourceScript extends Script {
}
