package com.webperfcenter.trainer.model.replay;

public class CappedTTG extends ThinkTimeGenerator {
}
