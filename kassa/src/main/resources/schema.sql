create schema if not exists organiz;

create table organiz.t_employ (
    employ_id number(10) primary key,
    employ_name varchar2(200),
    oracle_user varchar2(100)
);

create table organiz.t_operation (
    operation_id number(10) primary key,
    operation_name varchar2(200),
    fiscal_flag number(1) default 0 not null,
    operation_mirror_id number(10)
);

create table organiz.t_partner (
    partner_id number(10) primary key,
    partner_name varchar2(200),
    marking_subject_id varchar2(100)
);

create table organiz.t_owner (
    owner_id number(10) primary key,
    owner_name varchar2(200),
    partner_id number(10) not null references organiz.t_partner (partner_id)
);

create table organiz.t_income (
    income_id number(10) primary key,
    ext_income_nds_size number(3) default 0 not null,
    ext_partner_id number(10) not null,
    income_name varchar2(200),
    price number(12, 2),
    gtin varchar2(14)
);

create table organiz.t_params (
    param_id number(10) primary key,
    param_name varchar2(100),
    param_value varchar2(2000),
    application_id number(10),
    param_section_name varchar2(100)
);

create table organiz.t_params_melvabex (
    param_id number(10) primary key,
    param_name varchar2(100) not null,
    param_value varchar2(2000),
    partner_id number(10) references organiz.t_partner (partner_id)
);

create table organiz.t_roznica_outcome_head (
    roznica_outcome_head_id number(10) primary key,
    outcome_date_sale date not null,
    employ_id number(10) references organiz.t_employ (employ_id),
    operation_id number(10) not null references organiz.t_operation (operation_id),
    owner_id number(10) references organiz.t_owner (owner_id),
    otgruz_flag number(1) default 0,
    roznica_pay_type_id number(1),
    phone_or_email varchar2(200),
    outcome_comment varchar2(2000),
    head_str varchar2(2000),
    footer_str varchar2(2000)
);

create table organiz.t_roznica_outcome (
    roznica_outcome_id number(10) primary key,
    roznica_outcome_head_id number(10) not null references organiz.t_roznica_outcome_head (roznica_outcome_head_id),
    income_id number(10) references organiz.t_income (income_id),
    goods_name varchar2(500),
    quantity number(12, 3) not null,
    price number(12, 2) not null,
    outcome_sum number(12, 2) not null,
    datamatrix varchar2(2000),
    gis_mt_flag number(1) default 0,
    product_in_pack number(10),
    req_id varchar2(100),
    req_timestamp varchar2(30),
    inst varchar2(100),
    version varchar2(100),
    is_online number(1) default 0
);

create table organiz.t_fiscal_doc_head (
    fiscal_doc_head_id number(10) primary key,
    roznica_outcome_head_id number(10),
    fiscal_doc_head_datetime timestamp not null,
    fiscal_doc_head_sum number(12, 2) not null,
    fiscal_terminal_number varchar2(100),
    fiscal_terminal_datetime timestamp,
    fiscal_terminal_session_number number(10),
    fiscal_terminal_doc_number varchar2(100),
    document_status_id number(10) not null,
    fiscal_terminal_accumulat_sum number(14, 2),
    fiscal_doc_head_real_sum number(12, 2) not null,
    fiscal_doc_head_delta_sum number(12, 2) not null,
    fiscal_doc_head_comment varchar2(90),
    flag_send number(1),
    fiscal_sign varchar2(100),
    fiscal_serial varchar2(100),
    fiscal_reg_num varchar2(100),
    fiscal_terminal_sell_cnt number(10),
    fiscal_terminal_sell_sum number(14, 2),
    fiscal_terminal_cash number(14, 2),
    fiscal_terminal_electr number(14, 2),
    fiscal_terminal_other number(14, 2),
    fiscal_terminal_sell_cnt_rtrn number(10),
    fiscal_terminal_sell_sum_rtrn number(14, 2),
    fiscal_terminal_cash_rtrn number(14, 2),
    fiscal_terminal_electr_rtrn number(14, 2),
    fiscal_terminal_other_rtrn number(14, 2),
    outcome_head_id number(10),
    operation_id number(10)
);

create table organiz.t_fiscal_doc_detail (
    fiscal_doc_detail_id number(10) primary key,
    fiscal_doc_head_id number(10) not null references organiz.t_fiscal_doc_head (fiscal_doc_head_id),
    roznica_pay_type_id number(1),
    fiscal_doc_detail_sum number(12, 2) not null,
    fiscal_doc_detail_real_sum number(12, 2) not null,
    roznica_outcome_id number(10)
);

create table organiz.t_blocked_datamatrix (
    blocked_datamatrix_id number(10) primary key,
    datamatrix varchar2(2000),
    roznica_outcome_id number(10),
    message varchar2(2000),
    req_id varchar2(100),
    req_timestamp varchar2(30),
    inst varchar2(100),
    version varchar2(100),
    is_online number(1) not null,
    create_date timestamp
);

create sequence organiz.sq_fiscal_doc_head;
create sequence organiz.sq_fiscal_doc_detail;
create sequence organiz.sq_blocked_datamatrix;
create sequence organiz.sq_roznica_outcome_head;
create sequence organiz.sq_roznica_outcome;
