/*
 * Outcome of routing one request, tied to its requestId and capability.
 */
package cn.norlator.core.provider;

public record ProviderRouteResult(String requestId, ProviderCapability capability, ProviderRouteStatus status) {}
