package com.webperfcenter.trainer.model.replay;

public class NoTTG extends ThinkTimeGenerator {
}
