package com.webperfcenter.trainer.model;

public class ErrorExclusionRule implements java.io.Serializable {
}
