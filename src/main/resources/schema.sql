-- 凭证模板设置
CREATE TABLE IF NOT EXISTS pf46 (pf46id varchar, pf46centerid varchar, pf46actflg varchar, pf46desc varchar, pf46path varchar,
	pf46sql varchar, pf46flag varchar, pf46printer varchar);
CREATE TABLE IF NOT EXISTS pf47 (pf47id varchar, pf47centerid varchar, pf47actflg varchar, pf47fldid varchar, pf47value varchar);
CREATE TABLE IF NOT EXISTS PRT_TEMPLET_MAIN (PRTID varchar, PRTDESC varchar, PRTPATH varchar, PRTSQL varchar, flag varchar,
	printer varchar);
CREATE TABLE IF NOT EXISTS PRT_COMPARE (PRTID varchar, PRTVARIABLE varchar, PRTVALUE varchar);
-- 实例保存的数据池值
CREATE TABLE IF NOT EXISTS wf_datapool (instanceid varchar, datakey varchar, datavalue varchar);
-- 保存的文本文件
CREATE TABLE IF NOT EXISTS wf_file (filename varchar PRIMARY KEY, content varchar);
