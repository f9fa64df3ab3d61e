package com.webperfcenter.trainer.controller.engines;

public class EngineVersionFile {
}
