package com.webperfcenter.trainer.model;

public interface TestcaseFactory {
}
