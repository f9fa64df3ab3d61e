package com.webperfcenter.trainer.model.replay;

public abstract class ThinkTimeGenerator implements Cloneable, java.io.Serializable {
}
