package com.webperfcenter.trainer.model.urlasm;

public class UrlListTestcaseBuilder {
}
