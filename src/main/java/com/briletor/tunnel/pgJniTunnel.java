package com.briletor.tunnel;

/**
 * JNI binds each native method by a symbol built from this package, this class name and the method
 * name. Renaming any of them makes the first call throw UnsatisfiedLinkError. All members are
 * static, so there is no per-object handle and every caller in the process shares one set of entry
 * points.
 */
public class pgJniTunnel {
    /**
     * Passed to System.loadLibrary, which maps it to the platform file name, for example
     * libpgJniTunnel.so on Linux and Android. It must match the shipped library.
     */
    public static final String PG_MODE_LIB = "pgJniTunnel";

    ////////////////////////////////////////////////////////////
    // 错误码
    //    0: operation successful
    //   -1: system error
    //   -2: bad parameter
    //   -3: bad class
    //   -4: bad method
    //   -5: bad object
    //   -6: bad status
    //   -7: bad file
    //   -8: bad user
    //   -9: bad password
    //  -10: not login
    //  -11: network error
    //  -12: timeout
    //  -13: reject
    //  -14: service is busy
    //  -15: object is opened
    //  -16: object is closed
    //  -17: object is exists
    //  -18: object is no exists
    //  -19: system no space
    //  -20: bad type
    // -255: unknown error
    public static final int PG_TUNNEL_ERROR_OK = 0; // 操作成功
    /**
     * Every failure code is negative and success is 0, so a return value can be tested with < 0
     * instead of matching each code.
     */
    public static final int PG_TUNNEL_ERROR_SYSTEM = -1; // 系统错误
    public static final int PG_TUNNEL_ERROR_BADPARAM = -2; // 无效参数
    public static final int PG_TUNNEL_ERROR_BADCLASS = -3; // 无效的类对象
    public static final int PG_TUNNEL_ERROR_BADMETHOD = -4; // 无效的类方法
    public static final int PG_TUNNEL_ERROR_BADOBJECT = -5; // 无效的对象
    public static final int PG_TUNNEL_ERROR_BADSTATUS = -6; // 无效的状态
    public static final int PG_TUNNEL_ERROR_BADFILE = -7; // 无效的文件
    public static final int PG_TUNNEL_ERROR_BADUSER = -8; // 无效的用户
    public static final int PG_TUNNEL_ERROR_BADPASS = -9; // 无效的密码
    public static final int PG_TUNNEL_ERROR_NOLOGIN = -10; // 没有登录
    public static final int PG_TUNNEL_ERROR_NETWORK = -11; // 网络错误（读写错误）
    public static final int PG_TUNNEL_ERROR_TIMEOUT = -12; // 操作超时
    public static final int PG_TUNNEL_ERROR_REJECT = -13; // 操作拒绝
    public static final int PG_TUNNEL_ERROR_BUSY = -14; // 繁忙状态，请稍后重试
    public static final int PG_TUNNEL_ERROR_OPENED = -15; // 对象已打开
    public static final int PG_TUNNEL_ERROR_CLOSED = -16; // 对象已关闭
    public static final int PG_TUNNEL_ERROR_EXIST = -17; // 对象存在
    public static final int PG_TUNNEL_ERROR_NOEXIST = -18; // 对象不存在
    public static final int PG_TUNNEL_ERROR_NOSPACE = -19; // 存储空间已经用完
    public static final int PG_TUNNEL_ERROR_BADTYPE = -20; // 无效的类型
    public static final int PG_TUNNEL_ERROR_CHECKERR = -21; // 校验错误
    public static final int PG_TUNNEL_ERROR_BADSERVER = -22; // 无效的服务器
    public static final int PG_TUNNEL_ERROR_BADDOMAIN = -23; // 无效的域名
    public static final int PG_TUNNEL_ERROR_NODATA = -24; // 没有数据
    /**
     * -255 and -256 sit far below the -1..-24 run, so a range test such as code >= -24 misses
     * them.
     */
    public static final int PG_TUNNEL_ERROR_UNKNOWN = -255; // 未知错误
    public static final int PG_TUNNEL_ERROR_NOIMP = -256; // 功能未实现

    ////////////////////////////////////////////////////////////
    // 隧道连接类型
    public static final int PG_TUNNEL_CNNT_Unknown = 0x0000; // 未知连接状态
    /**
     * The values are sparse and grouped: IPv4 kinds 0x0004..0x0018, IPv6 kinds 0x0020..0x0029 and
     * channel kinds 0x0080..0x0083. Match exact constants, not ranges or ordinals.
     */
    public static final int PG_TUNNEL_CNNT_IPV4_Pub = 0x0004; // IPv4 公网类型
    public static final int PG_TUNNEL_CNNT_IPV4_NATConeFull = 0x0005; // IPv4 Full Cone NAT
    public static final int PG_TUNNEL_CNNT_IPV4_NATConeHost = 0x0006; // IPv4 IP Restricted Cone NAT
    public static final int PG_TUNNEL_CNNT_IPV4_NATConePort = 0x0007; // IPv4 Port Restricted Cone NAT
    public static final int PG_TUNNEL_CNNT_IPV4_NATSymmet = 0x0008; // IPv4 Symmetric NAT
    public static final int PG_TUNNEL_CNNT_IPV4_Private = 0x000c; // IPv4 内网类型
    public static final int PG_TUNNEL_CNNT_IPV4_NATLoop = 0x000d; // IPv4 NAT Loopback
    public static final int PG_TUNNEL_CNNT_IPV4_TunnelTCP = 0x0010; // IPv4 通过服务器 TCP 通道
    public static final int PG_TUNNEL_CNNT_IPV4_TunnelHTTP = 0x0011; // IPv4 通过服务器 HTTP 通路
    public static final int PG_TUNNEL_CNNT_IPV4_PeerFwd = 0x0018; // IPv4 联通 Peer转发服务
    public static final int PG_TUNNEL_CNNT_IPV6_Pub = 0x0020; // IPv6 公网类型
    public static final int PG_TUNNEL_CNNT_IPV6_Local = 0x0024; // IPv6 局域网类型
    public static final int PG_TUNNEL_CNNT_IPV6_TunnelTCP = 0x0028; // IPv6 通过服务器 TCP 通道
    public static final int PG_TUNNEL_CNNT_IPV6_TunnelHTTP = 0x0029; // IPv6 通过服务器 HTTP 通道
    public static final int PG_TUNNEL_CNNT_P2P = 0x0080; // P2P 通道
    public static final int PG_TUNNEL_CNNT_Local = 0x0081; // Local P2P 通道
    public static final int PG_TUNNEL_CNNT_PeerForward = 0x0082; // Peer 转发服务
    public static final int PG_TUNNEL_CNNT_RelayForward = 0x0083; // Relay 转发服务
    /**
     * 0xffff (65535) lies outside every group above and is used as a query value.
     */
    public static final int PG_TUNNEL_CNNT_Offline = 0xffff; // 离线（用于查询）

    ////////////////////////////////////////////////////////////
    // 获取状态参数
    public static final int PG_TUNNEL_GET_STA_LOGIN = 0; // 登录状态码
    // GET[LOGIN]参数返回值：
    // Pair(PG_TUNNEL_GET_STA_LOGIN, 0)登录成功
    // Pair(PG_TUNNEL_GET_STA_LOGIN, 4)加载配置信息
    // Pair(PG_TUNNEL_GET_STA_LOGIN, 5)获取系统信息
    // Pair(PG_TUNNEL_GET_STA_LOGIN, 6)域名解析
    // Pair(PG_TUNNEL_GET_STA_LOGIN, 7)构建账户信息
    // Pair(PG_TUNNEL_GET_STA_LOGIN, 8）运行环境初始
    // Pair(PG_TUNNEL_GET_STA_LOGIN, 9）登录失败（初始化失败）
    // Pair(PG_TUNNEL_GET_STA_LOGIN, 10）登录失败
    // Pair(PG_TUNNEL_GET_STA_LOGIN, 11）退出登录
    // Pair(PG_TUNNEL_GET_STA_LOGIN, 16) 登录失败请求正在处理
    // Pair(PG_TUNNEL_GET_STA_LOGIN, 17) 登录失败请求超时
    // Pair(PG_TUNNEL_GET_STA_LOGIN, 18) 登录失败网络错误
    // Pair(PG_TUNNEL_GET_STA_LOGIN, 19) 登录失败无效的用户
    // Pair(PG_TUNNEL_GET_STA_LOGIN, 20) 登录失败无效的密码
    // Pair(PG_TUNNEL_GET_STA_LOGIN, 21) 登录失败拒绝
    // Pair(PG_TUNNEL_GET_STA_LOGIN, 22) 登录失败繁忙
    // Pair(PG_TUNNEL_GET_STA_LOGIN, 23) 登录失败其他
    // Pair(PG_TUNNEL_GET_STA_LOGIN, 32）被踢下线
    // Pair(PG_TUNNEL_GET_STA_LOGIN, 256）登录状态未知
    public static final int PG_TUNNEL_STA_LOGIN_SUCCESS = 0; // Login successful
    /**
     * Values 1..3 and 12..15 are unused. Values 4..8 are progress steps that come before SUCCESS
     * (0), not failures.
     */
    public static final int PG_TUNNEL_STA_LOGIN_CONFIG = 4; // Loading configuration
    public static final int PG_TUNNEL_STA_LOGIN_SYSINFO = 5; // Getting system information
    public static final int PG_TUNNEL_STA_LOGIN_RESOLUTION = 6; // Address resolution
    public static final int PG_TUNNEL_STA_LOGIN_BUILDACCOUNT = 7; // Building account information
    public static final int PG_TUNNEL_STA_LOGIN_INITNODE = 8; // Initializing runtime environment
    /**
     * The failure states are 9, 10 and 16..23. Values 11 (logged out) and 32 (kicked) are separate
     * end states.
     */
    public static final int PG_TUNNEL_STA_LOGIN_INITFAILED = 9; // Login failed (initialization failed)
    public static final int PG_TUNNEL_STA_LOGIN_LOGINFAILED = 10; // Login failed
    public static final int PG_TUNNEL_STA_LOGIN_LOGOUTED = 11; // Logged out
    public static final int PG_TUNNEL_STA_LOGIN_REQUESTING = 16; // Login failed, request is being processed
    public static final int PG_TUNNEL_STA_LOGIN_TIMEOUT = 17; // Login failed, request timed out
    public static final int PG_TUNNEL_STA_LOGIN_NETWORK = 18; // Login failed, network error
    public static final int PG_TUNNEL_STA_LOGIN_BADUSER = 19; // Login failed, invalid username
    public static final int PG_TUNNEL_STA_LOGIN_BADPASS = 20; // Login failed, incorrect password
    public static final int PG_TUNNEL_STA_LOGIN_REJECT = 21; // Login failed, request rejected
    public static final int PG_TUNNEL_STA_LOGIN_BUSY = 22; // Login failed, server busy
    public static final int PG_TUNNEL_STA_LOGIN_FAILED = 23; // Login failed
    public static final int PG_TUNNEL_STA_LOGIN_KICKOUT = 32; // Kicked offline
    /**
     * 256 lies outside the failure values, so code that only tests 16..23 treats an unknown status
     * as not failed.
     */
    public static final int PG_TUNNEL_STA_LOGIN_UNKNOWN = 256; // Unknown login status

    ////////////////////////////////////////////////////////////
    // 事件回调参数
    //    0: 收到隧道服务退出事件
    //    1: 隧道错误事件
    //    2: 登录成功事件
    //    3: 退出登录事件
    //    4: 被踢下线事件
    //    5: 遭遇节点连接事件
    //    6: 遭遇节点下线事件
    //    7: 遭遇节点离线事件
    //    8: 添加了客户端事件
    //    9: 删除了客户端事件
    //   10: 客户端连接成功
    //   11: 客户端连接断开
    //   12: 服务器推送通知
    //   13: 获取PeerInfo信息
    //   14: 添加客户端时断开连接
    //   15: Peer转发服务状态变化通知
    //   16: Peer转发服务统计数据推送
    //   17: Peer转发服务已被使用
    //   18: 用户会话失败
    public static final int PG_TUNNEL_EVENT_EXIT = 0; // 收到隧道服务退出事件
    public static final int PG_TUNNEL_EVENT_ERROR = 1; // 隧道错误事件
    public static final int PG_TUNNEL_EVENT_LOGIN = 2; // 登录成功事件
    public static final int PG_TUNNEL_EVENT_LOGOUT = 3; // 退出登录事件
    public static final int PG_TUNNEL_EVENT_KICKOUT = 4; // 被踢下线事件
    public static final int PG_TUNNEL_EVENT_PEER_UP = 5; // 遭遇节点连接事件
    public static final int PG_TUNNEL_EVENT_PEER_DOWN = 6; // 遭遇节点下线事件
    public static final int PG_TUNNEL_EVENT_PEER_OFFLINE = 7; // 遭遇节点离线事件
    public static final int PG_TUNNEL_EVENT_CONNECT_ADD = 8; // 添加了客户端事件
    public static final int PG_TUNNEL_EVENT_CONNECT_DELETE = 9; // 删除了客户端事件
    public static final int PG_TUNNEL_EVENT_CONNECT_UP = 10; // 客户端连接成功事件
    public static final int PG_TUNNEL_EVENT_CONNECT_DOWN = 11; // 客户端连接断开事件
    public static final int PG_TUNNEL_EVENT_SERVER_PUSH = 12; // 服务器推送通知
    public static final int PG_TUNNEL_EVENT_PEER_INFO = 13; // 获取PeerInfo信息
    public static final int PG_TUNNEL_EVENT_CONNECT_USED = 14; // 添加客户端时断开连接
    public static final int PG_TUNNEL_EVENT_PEER_FWD_STATUS = 15; // Peer转发服务状态变化通知
    public static final int PG_TUNNEL_EVENT_PEER_FWD_STATISTIC = 16; // Peer转发服务统计数据推送
    public static final int PG_TUNNEL_EVENT_PEER_FWD_STAT_USED = 17; // Peer转发服务被并发使用通知
    public static final int PG_TUNNEL_EVENT_SESSION_FAILED = 18; // 用户会话失败

    ////////////////////////////////////////////////////////////
    // 错误回调参数
    public static final int PG_TUNNEL_EVENT_ERROR_OK = 0;
    public static final int PG_TUNNEL_EVENT_ERROR_MEMORY_ALLOC = 1;
    public static final int PG_TUNNEL_EVENT_ERROR_SOCKET_ACCEPT = 2;
    public static final int PG_TUNNEL_EVENT_ERROR_SOCKET_CREATE = 3;
    public static final int PG_TUNNEL_EVENT_ERROR_SOCKET_OPTION = 4;
    public static final int PG_TUNNEL_EVENT_ERROR_SOCKET_CONNECT = 5;
    public static final int PG_TUNNEL_EVENT_ERROR_SOCKET_GETADDR = 6;
    public static final int PG_TUNNEL_EVENT_ERROR_SESSION_LIMIT = 7;
    public static final int PG_TUNNEL_EVENT_ERROR_SESSION_RESOLUTION = 8;
    public static final int PG_TUNNEL_EVENT_ERROR_SESSION_FILTER = 9;

    ////////////////////////////////////////////////////////////
    // Peer 转发服务状态控制接口 PeerFwdCfg(Status)
    public static final int PG_TUNNEL_PEER_FWD_STA_DISABLE = 0; // 禁用
    public static final int PG_TUNNEL_PEER_FWD_STA_PAUSE = 1; // 暂停服务
    public static final int PG_TUNNEL_PEER_FWD_STA_IDLE = 2; // 正常待机
    public static final int PG_TUNNEL_PEER_FWD_STA_USED = 3; // 正常使用

    ////////////////////////////////////////////////////////////
    // 直接登录控制命令代码
    public static final int PG_TUNNEL_CONTROL_LOGIN_NOW = 0;  //  直接登录，不等待，立即执行登录操作，可减少应用的主动等待登录

    ////////////////////////////////////////////////////////////
    // 隧道连接通道类型
    public static final int PG_TUNNEL_CHANNEL_AUTO = 0; // 自动（系统选择最佳方案）
    public static final int PG_TUNNEL_CHANNEL_P2P = 1; // P2P 直接通信模式
    public static final int PG_TUNNEL_CHANNEL_RELAY = 2; // 强制通过服务器中转

    /************************************************************
     // 加载动态库
     ************************************************************/
    // 静态代码块儿加载动态库文件
    static {
        try {
            // Runs once when the class is first initialized, so the library is loaded, or its failure
            // logged, before any native method below can be reached.
            System.loadLibrary(PG_MODE_LIB);
        } catch (Exception | UnsatisfiedLinkError e) {
            System.out.println("Load " + PG_MODE_LIB + ": " + e.toString());
        }
    }

    /************************************************************
     // 定义接口
     ************************************************************/
    // 库回调函数
    public interface OnCallback {
        // 回调通知操作过程中的事件，nEvent 为 PG_TUNNEL_EVENT_* 事件码，sEventArg 为事件参数
        void EventProc(int nEvent, String sEventArg);
    }

    /************************************************************
     // 输出参数类
     ************************************************************/
    public static class OutSysInfo {
        /**
         * Starts null, so read it only after SysInfo returns PG_TUNNEL_ERROR_OK.
         */
        public String SysInfo;  // 系统信息
    }

    /**
     * These output holders are passed into native methods as plain public fields with no
     * accessors. Their field names and types are part of the contract with the native library.
     */
    public static class OutVersion {
        public String sVersion; // 版本信息 User/App
    }

    public static class OutStatus {
        /**
         * Starts at 0, which equals PG_TUNNEL_STA_LOGIN_SUCCESS. A failed StatusGet therefore
         * leaves a value that reads as a successful login, so check the return code before reading
         * it.
         */
        public int iStatus; // 登录状态
    }

    public static class OutDomain {
        /**
         * Starts as "" rather than null, unlike OutSysInfo and OutVersion. A reader that skips the
         * return code gets an empty string here, not a NullPointerException.
         */
        public String sDomain = ""; // 域名
    }

    public static class OutComment {
        public String sComment = ""; // 用户注释信息
    }

    /**
     * Every String field starts null and iType starts at 0, which equals PG_TUNNEL_CNNT_Unknown.
     */
    public static class OutPeerInfo {
        public String sPeerID; // PeerID
        public int iType; // NAT类型
        public String sAddrLocal; // 本地IP地址
        public String sAddrRemote; // 公网IP地址
        public String sTunnelLocal; // 本地隧道连接地址，m1[local]
        public String sTunnelRemote; // 公网隧道连接地址，m1[remote]
        public String sPrivateRemote; // 公网私有通道地址，m0[remote]
    }

    public static class OutClientAddr {
        public String sClientAddr = ""; // 本地客户端连接地址
    }

    /**
     * Shared by ConnectLocalQuery and ConnectEnum, so a field change affects both calls.
     */
    public static class OutConnectInfo {
        public String sPeerID; // 对端PeerID
        public int iType; // 通信通道类型
        public int iEncrypt; // 加密方式
        public String sListenAddr; // 本地监听地址
        public String sClientAddr; // 本地客户端地址
    }

    public static class OutData {
        public String sData = "";
    }

    public static class OutSelf {
        public String sSelf = "";
    }

    /************************************************************
     // 公共基础接口
     ************************************************************/
    static public native int CallbackSet(OnCallback cb); // 设置库回调函数对象

    static public native int Start(String pProgram, String pVersion); // 启动隧道代理服务

    static public native void Stop(); // 关闭隧道代理服务

    static public native int SetCfgParam(String pCfg); // 设置大量配置参数

    static public native int SysInfo(String pInfo, OutSysInfo output); // 获取或设置系统信息

    static public native int VersionGet(OutVersion output); // 获取库版本信息

    /**
     * With nSta = PG_TUNNEL_GET_STA_LOGIN, the value written to output.iStatus is one of
     * PG_TUNNEL_STA_LOGIN_*.
     */
    static public native int StatusGet(int nSta, OutStatus output); // 获取隧道状态信息

    static public native int DomainSet(String pDomain); // 设置服务域名信息

    static public native int DomainGet(OutDomain output); // 获取服务域名信息

    static public native int CommentSet(String pComment); // 设置本地用户注释信息

    static public native int CommentGet(OutComment output); // 获取本地用户注释信息

    static public native int TunnelSet(String pTunnelID, String pTunnelData); // 设置和提交隧道连接参数

    static public native int PeerInfoGet(String pPeerID, OutPeerInfo output); // 获取指定PeerID的网络参数

    static public native int ConnectAdd(String pPeerID, String pUrl, int iType, int iEncrypt, String pListenAddr, String pAuthData, OutClientAddr output); // 添加PeerID客户端

    /**
     * Takes the same peer, URL, type, encryption and listen address as ConnectAdd. It also takes a
     * client address, the kind ConnectAdd writes to OutClientAddr.
     */
    static public native int ConnectDelete(String pPeerID, String pUrl, int iType, int iEncrypt, String pListenAddr, String pClientAddr); // 删除PeerID客户端

    static public native int ConnectQuery(String pPeerID, int iType, int iEncrypt, String pListenAddr, OutClientAddr output); // 查询PeerID客户端连接地址

    static public native int ConnectLocalDelete(String pPeerID, String sClientAddr); // 删除本地客户端连接

    static public native int ConnectLocalQuery(String pPeerID, OutConnectInfo output); // 查询本地客户端连接信息

    static public native int UserExtend(String pInput, OutData output, int iTimeout); // 扩展功能接口

    static public native int PushGet(OutData output, int iTimeout); // 服务器推送通知获取接口

    static public native int SelfGet(OutSelf output); // 获取本地登录账号信息

    static public native int ConnectEnum(int nIndex, OutConnectInfo output); // 枚举指定的客户端连接信息

    /**
     * iCommand takes PG_TUNNEL_CONTROL_* codes, such as PG_TUNNEL_CONTROL_LOGIN_NOW.
     */
    static public native int Control(int iCommand, String pParam); // 功能控制操作接口

    /**
     * iChannelType takes PG_TUNNEL_CHANNEL_* values.
     */
    static public native int ChannelSet(String pPeerID, int iChannelType, String pParam); // 建立指定PeerID的通信通道参数

    static public native int PeerFwdCfg(int iType, int iParam0, int iParam1, int iParam2, String pParam); // 设置Peer转发服务配置参数
}
