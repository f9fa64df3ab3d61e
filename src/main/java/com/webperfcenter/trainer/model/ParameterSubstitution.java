package com.webperfcenter.trainer.model;

public class ParameterSubstitution implements java.io.Serializable {
}
