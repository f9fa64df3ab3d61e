package com.webperfcenter.trainer.model.engines;

public class CloudEngineLaunchPool {
}
