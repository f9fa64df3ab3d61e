package com.webperfcenter.trainer.model.engines;

public class EngineConnectionPool {
}
