-- 自动落地程序自己的表 (Oracle)
-- 待落地基金: AutoSymedex 按时间点写入, SymedexFundPool 取出, SymedexManager 落地后记录结果
-- status: 0 待落地, 1 已加载, 2 落地成功, 3 落地失败
create table t_symedex_fundcode (
    id number(18) primary key,
    fundcode varchar2(20),
    fdate varchar2(8),
    timeflag varchar2(10),
    luodiflag varchar2(1),
    priority number(2),
    threadname varchar2(100),
    status number(2),
    last_time date,
    des varchar2(100)
);

create sequence seq_symedex_fundcode_id;

-- 参数: auto_symedex_threads, manual_symedex_threads, manual_symedex_stoptime
create table t_symedex_param (
    pname varchar2(100) primary key,
    pvalue varchar2(100),
    last_time date
);
