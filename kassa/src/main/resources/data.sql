insert into organiz.t_employ (employ_id, employ_name, oracle_user) values (1, 'Кассир Иванова', 'SA');
insert into organiz.t_employ (employ_id, employ_name, oracle_user) values (2, 'Обмен', 'EXCHANGE');
insert into organiz.t_employ (employ_id, employ_name, oracle_user) values (3, 'Кассир Петрова', 'PETROVA');

insert into organiz.t_operation (operation_id, operation_name, fiscal_flag) values (1, 'Розничная продажа', 1);
insert into organiz.t_operation (operation_id, operation_name, fiscal_flag) values (2, 'Возврат от покупателя', 2);
insert into organiz.t_operation (operation_id, operation_name, fiscal_flag) values (3, 'Списание', 0);

insert into organiz.t_partner (partner_id, partner_name, marking_subject_id) values (1, 'ООО Розница', '00752852194630');
insert into organiz.t_partner (partner_id, partner_name, marking_subject_id) values (2, 'Поставщик без чека', null);
insert into organiz.t_owner (owner_id, owner_name, partner_id) values (1, 'Магазин', 1);

insert into organiz.t_income (income_id, ext_income_nds_size, ext_partner_id, income_name, price, gtin)
values (1, 10, 1, 'Молоко 1 л', 89.90, '04600000000011');
insert into organiz.t_income (income_id, ext_income_nds_size, ext_partner_id, income_name, price, gtin)
values (2, 20, 1, 'Кроссовки (маркировка)', 350.00, '04600000000028');
insert into organiz.t_income (income_id, ext_income_nds_size, ext_partner_id, income_name, price, gtin)
values (3, 0, 2, 'Пакет', 5.00, '04600000000035');
insert into organiz.t_income (income_id, ext_income_nds_size, ext_partner_id, income_name, price, gtin)
values (4, 20, 1, 'Хлеб', 45.00, '04600000000042');

insert into organiz.t_params_melvabex (param_id, param_name, param_value) values (1, 'PRICE_DELAYED_REDUCE_ACTIVE', '0');
insert into organiz.t_params_melvabex (param_id, param_name, param_value) values (2, 'DOLYA_NACENKI_DELAYED', '1');
insert into organiz.t_params_melvabex (param_id, param_name, param_value) values (3, 'KKM_DELAYED_PRINT_TIME', '0');
insert into organiz.t_params_melvabex (param_id, param_name, param_value) values (4, 'DAILY_GOAL_FOR_REDUCING_SUM', '1000');
insert into organiz.t_params_melvabex (param_id, param_name, param_value) values (5, 'PARTNER_NO_PRINT_RECEIPT', '2');
insert into organiz.t_params_melvabex (param_id, param_name, param_value) values (6, 'MAX_PRICE_FOR_RESERVE_POSITIONS', '500');
insert into organiz.t_params_melvabex (param_id, param_name, param_value) values (7, 'MAX_SUM_RESERVE', '5000');
insert into organiz.t_params_melvabex (param_id, param_name, param_value) values (8, 'OLD_RECEIPT_DAYS_THRESHOLD', '2');
insert into organiz.t_params_melvabex (param_id, param_name, param_value) values (9, 'REVALIDATE_MARKING_TIME', '86400');
insert into organiz.t_params_melvabex (param_id, param_name, param_value) values (10, 'TSPIOT_ACTIVE', '1');
