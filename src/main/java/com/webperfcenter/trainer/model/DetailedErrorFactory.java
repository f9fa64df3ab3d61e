package com.webperfcenter.trainer.model;

public class DetailedErrorFactory {
}
