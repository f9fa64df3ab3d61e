package com.webperfcenter.trainer.model;

public class ProfileTest implements java.io.Serializable {
}
