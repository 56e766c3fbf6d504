/*
 * Maps an email address's domain to an IMAP provider preset carrying a display label, server host
 * and setup guidance. Every preset reports port 993 and no OAuth. OTHER has an empty host and is
 * the only preset that expects the user to enter the server.
 */
package cn.norlator.student;

import java.util.Locale;

enum ImapProviderPreset {
    QQ("QQ / Foxmail 邮箱", "imap.qq.com", "在 QQ 邮箱网页版开启 IMAP，并生成 16 位授权码；这里不要填写 QQ 登录密码。"),
    NETEASE_163("网易 163 邮箱", "imap.163.com", "在 163 邮箱网页版开启 IMAP，并生成客户端授权码；这里不要填写邮箱登录密码。"),
    NETEASE_126("网易 126 邮箱", "imap.126.com", "在 126 邮箱网页版开启 IMAP，并生成客户端授权码；这里不要填写邮箱登录密码。"),
    NETEASE_YEAH("网易 yeah.net 邮箱", "imap.yeah.net", "在 yeah.net 邮箱网页版开启 IMAP，并生成客户端授权码；这里不要填写邮箱登录密码。"),
    OTHER("学校或其他邮箱", "", "请向学校或邮箱服务商确认 IMAP 地址、SSL 端口和登录方式。软件不会使用 SMTP，也不能发送邮件。");

    private final String label;
    private final String host;
    private final String guidance;

    ImapProviderPreset(String label, String host, String guidance) {
        this.label = label;
        this.host = host;
        this.guidance = guidance;
    }
    String label() {
        return label;
    }
    String host() {
        return host;
    }

    int port() {
        return 993;
    }

    boolean oauth() {
        return false;
    }

    String guidance() {
        return guidance;
    }

    /**
     * Only OTHER returns true, which matches its empty host.
     */
    boolean customHost() {
        return this == OTHER;
    }

    static ImapProviderPreset forAddress(String address) {
        if (address == null) {
            return OTHER;
        }
        String normalized = address.strip().toLowerCase(Locale.ROOT);
        int at = normalized.lastIndexOf('@');
        String domain = at < 0 ? "" : normalized.substring(at + 1);
        return switch (domain) {
            case "qq.com", "foxmail.com" -> QQ;
            case "163.com" -> NETEASE_163;
            case "126.com" -> NETEASE_126;
            case "yeah.net" -> NETEASE_YEAH;
            default -> OTHER;
        };
    }
}
