package com.webperfcenter.trainer.model.replay;

public class RecordedTTG extends ThinkTimeGenerator {
}
