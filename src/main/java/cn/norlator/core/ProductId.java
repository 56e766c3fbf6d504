/*
 * Product identifier; SecretTarget lowercases its name inside credential keys.
 */
package cn.norlator.core;

public enum ProductId { STUDENT }
