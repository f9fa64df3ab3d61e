package com.webperfcenter.trainer.model.replay;

public class ProportionalRangeTTG extends ThinkTimeGenerator {
}
