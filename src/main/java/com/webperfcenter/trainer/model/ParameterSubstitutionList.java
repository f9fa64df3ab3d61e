package com.webperfcenter.trainer.model;

public class ParameterSubstitutionList implements java.io.Serializable {
}
