// Stand-in for the host platform's enum: the kind of a piece of designed metadata.
package kd.bos.metadata.dao;

public enum MetaCategory {
    Entity, Form
}
